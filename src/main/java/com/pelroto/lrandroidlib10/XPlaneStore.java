/*
 * Connects a native layer to an in-app billing object of type c. Init creates that object on the
 * UI thread and passes it this singleton, which implements c.a_2. The callback methods below
 * forward each outcome to the matching native On* method. The ready flag, the SKU details keyed by
 * product id and the set of owned product ids are shared between the UI-thread runnables and the
 * query methods, and each one is guarded by synchronizing on its own field. DoInventory,
 * RestorePurchases and BuyProduct dereference m_billing_processor without a null check, so Init
 * and its posted runnable must have completed before any of them is called.
 */
package com.pelroto.lrandroidlib10;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.a.a.a.a.c;
import com.a.a.a.a.f;
import com.a.a.a.a.g;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class XPlaneStore implements c.a_2{
	
	// native implementations
	private native void OnInitSucceeded();
	private native void OnInitFailed();
	private native void OnInventorySucceeded();
	private native void OnInventoryFailed();
	private native void OnBuySuccessful(String product_id);
	private native void OnBuyFailed(String product_id,int error_code);
	private native void OnRestoreSuccessful(String product_id);
	private native void OnRestoreFailed();
	private native void OnReceiptInvalid();

	// members
	private static final String TAG = "XPlaneStore";

	private Activity m_activity;
	private c m_billing_processor;
	/**
	 * Set true only by onBillingInitialized and set false by Shutdown; HasProductsAvailable and
	 * CanMakePayments both just read it.
	 */
	private Boolean m_ready_to_purchase=false;
	/**
	 * Filled by DoInventory and keyed by each f's field a; an id present here makes
	 * GetProductStatus return 1 and is required by the GetProduct* getters.
	 */
	private HashMap<String,f> m_sku_details=new HashMap<String,f>();
	/**
	 * Owned product ids; because it is a set, repeated purchase callbacks for the same id leave a
	 * single entry.
	 */
	private LinkedHashSet<String> m_purchased=new LinkedHashSet<String>();

	/**
	 * volatile so that the double-checked locking in getInstance publishes a fully constructed
	 * instance.
	 */
	private static volatile XPlaneStore m_instance=null;
	private XPlaneStore(Activity act) {
		this.m_activity = act;
	}

	/**
	 * Only the Activity from the first call is kept; later calls return the same instance whatever
	 * act they pass.
	 */
	public static XPlaneStore getInstance(Activity act) {
		if (m_instance == null) {
			synchronized(XPlaneStore.class) {
				if(m_instance==null) {
					m_instance=new XPlaneStore(act);
				}
			}
		}
		return m_instance;
	}

	/**
	 * Returns false while Init has not yet created the processor; otherwise returns whatever its a
	 * method returns.
	 */
	public boolean HandleActivityResult(int requestCode, int resultCode, Intent data) {
		if(m_billing_processor!=null) {
			return m_billing_processor.a(requestCode,resultCode,data);
		}
		return false;
	}

	public void Init() {
		// When c.a(m_activity) is false, the toast is posted to the UI thread, the native side is
		// told at once that init failed, and no processor is created.
		if(! c.a(m_activity)){
			m_activity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(m_activity, 
						"In-App Billing Service is not available! You will not be able to make purchases, and your existing purchases may be temporarily unavailable!", 
						Toast.LENGTH_LONG).show();
				}
			});
			OnInitFailed();
			return;
		}

		// Creation is posted to the UI thread and guarded by a null check, so calling Init twice
		// still leaves a single processor.
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(m_billing_processor==null) {
					m_billing_processor = new c(XPlaneApplication.getContext(), XPlaneUtils.get_the_doo_dad(), m_instance);
				}
			}
		});
	}

	/**
	 * The caches are cleared right away on the calling thread, while the processor's c() call and
	 * the clearing of the reference happen later on the UI thread.
	 */
	public void Shutdown() {
		synchronized(m_ready_to_purchase) {
			m_ready_to_purchase=false;
		}
		synchronized(m_sku_details) {
			m_sku_details.clear();
		}
		synchronized(m_purchased) {
			m_purchased.clear();
		}

		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(m_billing_processor!=null) {
					m_billing_processor.c();
					m_billing_processor=null;
				}
			}
		});
	}

	@Override
	public void onBillingError(int errorcode, Throwable error) {
		// Log level depends on the code: 0 is logged as info, 1 as a warning, and anything else as
		// an error.
		if(errorcode==0) {
			Log.i(TAG,"onBillingError returned success!");
		} else if(errorcode==1) {
			Log.w(TAG,"onBillingError returned: " + errorcode );
		} else {
			Log.e(TAG,"onBillingError returned: " + errorcode );	
		}

		// Codes 0 and 1 show nothing, and codes not listed here, such as 2 or 9, are only logged.
		switch(errorcode) {
		case 0:
		case 1:
			break;
		case 3:
			Toast.makeText(m_activity, 
				"In-App Billing is not available! You will not be able to make purchases, and your existing purchases may be temporarily unavailable! Make sure that you have a valid Google account and password configured on the device.", 
				Toast.LENGTH_LONG).show();
			break;
		case 4:
		case 5:
		case 6:
		case 8:
			Toast.makeText(m_activity, 
				"In-App Billing Response: " + errorcode, 
				Toast.LENGTH_LONG).show();
			break;
		case 7:
			Toast.makeText(m_activity, 
				"It can take some time for purchases to sync across Google's servers. " +
				"Please try again in a few moments.", 
				Toast.LENGTH_LONG).show();
			break;
		case 100:
			Toast.makeText(m_activity, 
				"Unable to restore purchases: " + errorcode, 
				Toast.LENGTH_LONG).show();
			// Of all the codes, only 100 is reported to the native inventory-failure callback.
			OnInventoryFailed();
			break;
		case 101:
		case 102:
		case 103:
		case 104:
		case 110:
			Toast.makeText(m_activity, 
				"In-App Billing Error: " + errorcode, 
				Toast.LENGTH_LONG).show();
			break;
		}
	}

	@Override
	public void onBillingInitialized() {
		// The flag goes true before the native callback, so any query made from inside that
		// callback already sees the store as ready.
		synchronized(m_ready_to_purchase) {
			m_ready_to_purchase=true;
		}
		OnInitSucceeded();
	}

	@Override
	public void onProductPurchased(String product_id,g transaction_details) {
		Log.i(TAG,"onProductPurchased suceeded: " + product_id );
		synchronized(m_purchased) {
			m_purchased.add(product_id);
		}
		OnBuySuccessful(product_id);
	}

	@Override
	public void onPurchaseHistoryRestored() {
		Log.i(TAG, "onPurchaseHistoryRestored");
		Toast.makeText(m_activity, "Purchases were successfully restored!", 
			Toast.LENGTH_LONG).show();
		UpdatePurchaseHistoryCache();
	}

	/**
	 * Replaces rather than merges: the owned set becomes exactly the list returned by e(). For
	 * example, owned {A,B} with a returned list [B] leaves {B}.
	 */
	private void UpdatePurchaseHistoryCache(){
		List<String> owned_subs=m_billing_processor.e();
		Log.i(TAG, "Owned Products: " );
		if(owned_subs.isEmpty()) {
			Log.i(TAG,"\t NONE" );
		}
		for (String product_id : owned_subs) {
			Log.i(TAG, "\t " + product_id);
		}
		synchronized(m_purchased) {
			m_purchased.clear();
			m_purchased.addAll(owned_subs);
		}
	}

	public void DoInventory(final ArrayList<String> product_ids) {
		Log.i(TAG,"DoInventory called...");
		m_activity.runOnUiThread(new Runnable() {
			public void run() {
				// A null result aborts with OnInventoryFailed and leaves the previously cached
				// details untouched.
				final List<f> sku_details=
					m_billing_processor.a(product_ids);

				if(sku_details==null) {
					Log.e(TAG,"Could not complete inventory. No SKU details could be retrieved!");
					OnInventoryFailed();
					return;
				}

				synchronized(m_sku_details) {
					for (f sku_detail : sku_details) {
						if(sku_detail!=null) {
							// put overwrites existing entries, so repeated inventories refresh
							// details but never remove ids that are missing from the newer list.
							m_sku_details.put(sku_detail.a,sku_detail);
						} else {
							Log.e(TAG, "We found a null sku_detail!");
						}
					}
				}
				// The owned set is refreshed before the native side is told of success, so status
				// queries made from that callback are current.
				UpdatePurchaseHistoryCache();
				OnInventorySucceeded();
			}
		});
	}

	public boolean HasProductsAvailable() {
		synchronized(m_ready_to_purchase) {
			return m_ready_to_purchase;
		}
	}

	/**
	 * True once DoInventory has cached at least one SKU detail, whether or not anything was
	 * bought.
	 */
	public boolean HasValidReceipt() {
		synchronized(m_sku_details) {
			return ! m_sku_details.isEmpty();
		}
	}

	public void RestorePurchases() {
		Log.i(TAG,"RestorePurchases called...");
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// f() runs first so that the cache rebuild reads the processor's state after it.
				m_billing_processor.f();
				UpdatePurchaseHistoryCache();
			}
		});
	}


	public boolean CanMakePayments() {
		// if you can't use the store,
		// then you can't make payments
		synchronized(m_ready_to_purchase) {
			return m_ready_to_purchase;
		}
	}

	public boolean OwnsAnything() {
		synchronized(m_purchased) {
			return ! m_purchased.isEmpty();
		}
	}

	// 3 = purchased, 1 = available but not purchased, 0 = unknown
	public int GetProductStatus(final String product_id) throws ExecutionException{
		// Ownership is checked first, so a purchased id returns 3 even when no SKU details are
		// cached; the two locks are taken one after the other, never nested.
		synchronized(m_purchased) {
			if(m_purchased.contains(product_id)) {
				return 3;
			}
		}
		synchronized(m_sku_details) {
			if(! m_sku_details.containsKey(product_id)) {
				return 0;
			}
			return 1;
		}
	}

	/**
	 * Returns immediately; the call on m_billing_processor runs later on the UI thread.
	 */
	public void BuyProduct(final String product_id) {
		Log.i(TAG,"Attempting to buy: " + product_id);
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_billing_processor.a(m_activity,product_id);
			}
		});
	}
	
	public boolean ProductExists(final String product_id) {
		synchronized(m_sku_details) {
			return m_sku_details.containsKey(product_id);
		}
	}
	
	/**
	 * The caller must first confirm the id with ProductExists, since for an unknown id get returns
	 * null and the field access then throws.
	 */
	public String GetProductDesc(final String product_id) {
		synchronized(m_sku_details) {
			return m_sku_details.get(product_id).c;
		}
	}
	
	public String GetProductName(final String product_id) {
		synchronized(m_sku_details) {
			return m_sku_details.get(product_id).b;
		}
	}
	
	public String GetProductPrice(final String product_id) {
		synchronized(m_sku_details) {
			return m_sku_details.get(product_id).g;
		}
	}
}
