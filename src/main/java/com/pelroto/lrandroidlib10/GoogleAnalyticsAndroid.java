/*
 * Sends game analytics to Google Analytics through one shared Tracker. The three-argument
 * getInstance creates it once, and the no-argument getInstance returns it afterwards. log_event
 * routes each event in one of three ways: a purchase start becomes a product detail screen view, a
 * timed event becomes a screen view whose parameters are kept in mTimedEventsInProgress, and any
 * other event becomes an event hit. end_timed_event closes a timed event, either as a purchase
 * transaction or as a screen change followed by a plain event. Parameter keys are the PARAMETER_
 * names, and they become numbered custom dimensions on event hits and plain screen views.
 */
package com.pelroto.lrandroidlib10;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class GoogleAnalyticsAndroid
{
	/**
	 * Keys of the parameter maps passed in; get_custom_dimension_from_string numbers them 1 to 20
	 * in the order they are declared here.
	 */
	public static final String PARAMETER_FLIGHT_TYPE = "Flight Type";										// e.g. Jobs
    public static final String PARAMETER_AIRCRAFT = "Aircraft";											// e.g. F-18 Hornet
	public static final String PARAMETER_REGION = "Region";
	public static final String PARAMETER_MISSION = "Mission";												// e.g. Rat on a Hot Tin Roof
	public static final String PARAMETER_END_CONDITION = "End Condition";									// e.g. Complete
	public static final String PARAMETER_SCORE = "Score";													// e.g. 55
	public static final String PARAMETER_RETRY = "Retry";													// e.g. First Try
	public static final String PARAMETER_IAP = "In-App Purchase";
	public static final String PARAMETER_SOCIAL = "Social Media Target";									// e.g. Twitter
	public static final String PARAMETER_SCREEN = "Screen";												// e.g. Buy View
    public static final String PARAMETER_PRICE_LOCALIZED = "Price (Localized)";						    // e.g. AUD$19.81
    public static final String PARAMETER_PRICE_USD = "Price (USD)";										// e.g. 4.99
    public static final String PARAMETER_CURRENCY = "Currency";											// e.g. USD
    public static final String PARAMETER_LOGGED_IN_TO_GAME_CENTER = "Game Center Enabled";				    // e.g. No
    public static final String PARAMETER_DEVICE_BUCKET = "Device Bucket";						            // Specifies a bucket for all like devices, if applicable.
    public static final String PARAMETER_CPU_SPEED = "CPU Speed";					                        // e.g. 2.53 Ghz
    public static final String PARAMETER_CPU_CORES = "CPU Core Count";					                // e.g. 4
    public static final String PARAMETER_GPU_RENDERER = "GPU Renderer";						            // e.g. Adreno
    public static final String PARAMETER_DPI = "Screen DPI";										        // e.g. 360 DPI
    public static final String PARAMETER_FPS = "FPS";									                    // e.g. 30

	/**
	 * Values of the End Condition parameter; end_timed_event treats only Complete as a finished
	 * purchase.
	 */
	public static final String END_COND_COMPLETE = "Complete";
	public static final String END_COND_WRECKED = "Wrecked";
	public static final String END_COND_ABORT = "Abort";
	public static final String END_COND_QUIT = "Quit";
	public static final String END_COND_ILLEGAL = "Illegal";

    /**
     * Event names; is_ecommerce_event routes only IAP_INITIATED to e-commerce hits.
     */
    public static final String IAP_INITIATED = "Initiated In-App Purchase";
    public static final String IAP_RESTORED = "Restored In-App Purchases";

	/**
	 * Created in the constructor and used by every send; a screen name or currency set on it stays
	 * for later hits until it is changed.
	 */
	Tracker mTracker;
	/**
	 * Parameters of timed events in progress. The key is the event's screen name if it gave a
	 * non-empty one, otherwise the event name.
	 */
	Map<String, Map<String, String>> mTimedEventsInProgress;

	private static GoogleAnalyticsAndroid m_instance = null;



	/**
	 * Double-checked locking creates the instance once. Later calls return that instance and
	 * ignore their arguments, so the first caller's tracking id and debug flag win.
	 */
	public static GoogleAnalyticsAndroid getInstance(String tracking_id, boolean debug, Activity activity)
	{
	    if(m_instance == null)
	    {
			synchronized(GoogleAnalyticsAndroid.class)
			{
				if(m_instance == null)
				{
					m_instance = new GoogleAnalyticsAndroid(tracking_id, debug, activity);
				}
			}
	    }
	    return m_instance;
	}



	/**
	 * Throws until the three-argument getInstance has run.
	 */
	public static GoogleAnalyticsAndroid getInstance() throws Exception {
		if (m_instance == null)
			throw new Exception("You need to initialize this class first!");

		return m_instance;
	}



	private GoogleAnalyticsAndroid(String tracking_id, boolean debug, Context context)
	{
		// Debug builds make the analytics library log verbosely; otherwise it logs only errors.
		if(debug)
		{
			GoogleAnalytics.getInstance(context).getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
		}
		else
		{
			GoogleAnalytics.getInstance(context).getLogger().setLogLevel(Logger.LogLevel.ERROR);
		}
		mTracker = GoogleAnalytics.getInstance(context).newTracker(tracking_id); 
		// Automatic exception reporting is off, and IP addresses are anonymised for every hit from
		// this tracker.
		mTracker.enableExceptionReporting(false);
		mTracker.setAnonymizeIp(true);
		mTimedEventsInProgress = new HashMap<String, Map<String, String>>();
	}
	
	
	
	public void set_version_name(String version_name)
	{
		mTracker.setAppVersion(version_name);
	}



	/**
	 * Opens a session by reporting a Home screen view with no custom dimensions.
	 */
	public void start_session()
	{
		view_screen("Home", new HashMap<String, String>());
	}


	
	/**
	 * The purchase check comes first, so an IAP_INITIATED event is never recorded as timed, even
	 * when timed is true.
	 */
	public void log_event(String event_name, Map<String, String> params, boolean timed)
	{
		if(is_ecommerce_event(event_name))
        {
			log_ecommerce_nontransaction_event(event_name, params);
        }
		else if(timed)
		{
			log_event_timed(event_name, params);
		}
		else
		{
			// Category and label both carry the event name, and every plain event uses the fixed
			// action app_event.
			HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder().setCategory(event_name).setAction("app_event").setLabel(event_name);
			set_custom_dimensions_on_ga_object(params, eventBuilder);

			mTracker.send(eventBuilder.build());
		}
	}



	public void end_timed_event(String event_name, Map<String, String> params)
	{
		// params must hold an End Condition entry, because its value is compared without a null
		// check.
		Boolean is_complete = params.get(PARAMETER_END_CONDITION).equals(END_COND_COMPLETE);
		// A completed purchase only sends the transaction, and its entry in mTimedEventsInProgress
		// is left in place.
		if(is_ecommerce_event(event_name) && is_complete)
        {
			log_ecommerce_transaction(event_name, params);
        }
        else
        {
            // Reporting the None screen first replaces the timed event's screen name on the
            // tracker before the closing event is sent.
            view_screen("None", new HashMap<String, String>());

            if (params.size() > 0) {
                log_event(event_name, params, false);
            }
            else {
                log_event(event_name, mTimedEventsInProgress.get(params.get(PARAMETER_SCREEN)), false);
            }

            mTimedEventsInProgress.remove(event_name);
        }
	}



	/**
	 * Builds a label such as NullPointerException (main.cpp:42) --- Engine; the class part is
	 * dropped when class_name is empty, and class_name must not be null.
	 */
	public void log_exception(String action, String class_name, String exception_name, String file_name, String line_number)
	{
		String description = exception_name + " (" + file_name + ":" + line_number + ")";
		if(class_name.length() > 0)
		{
			description = description + " --- " + class_name;
		}
		
		HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder().setCategory("Exception").setAction(action).setLabel(description);
		mTracker.send(eventBuilder.build());
	}



	/**
	 * params must hold a Screen entry. A non-empty screen name replaces the event name, so an
	 * event whose Screen is Buy View is stored and reported as the Buy View screen.
	 */
	void log_event_timed(String event_name, Map<String, String> params)
	{
        String screen_name = params.get(PARAMETER_SCREEN);
        if(!screen_name.isEmpty())
        {
            event_name = screen_name;
        }

		// A second timed event with the same key overwrites the earlier parameters.
		mTimedEventsInProgress.put(event_name, params);
		view_screen(event_name, params);
	}



    /**
     * An empty name sends nothing. Otherwise the name is set on the tracker and then a screen-view
     * hit is sent, carrying params as custom dimensions.
     */
    void view_screen(String screen_name, Map<String, String> params)
    {
        if(!screen_name.isEmpty())
		{
			mTracker.setScreenName(screen_name);

			HitBuilders.ScreenViewBuilder screenViewBuilder = new HitBuilders.ScreenViewBuilder();
			set_custom_dimensions_on_ga_object(params, screenViewBuilder);

			mTracker.send(screenViewBuilder.build());
		}
    }



	/**
	 * Only IAP_INITIATED counts; IAP_RESTORED and every other name go through the ordinary paths.
	 */
	Boolean is_ecommerce_event(String event_name)
	{
		return event_name.equals(IAP_INITIATED);
	}
	
	

	/**
	 * Reports the start of a purchase as a product detail view plus an impression in the Product
	 * List, sent as a screen view named Product List; no custom dimensions are attached.
	 */
	void log_ecommerce_nontransaction_event(String event_name, Map<String, String> params)
	{
		Product product = get_product(params);
		ProductAction productAction = new ProductAction(ProductAction.ACTION_DETAIL).setProductActionList("Product List");

		HitBuilders.ScreenViewBuilder screenViewBuilder = new HitBuilders.ScreenViewBuilder().addProduct(product).setProductAction(productAction).addImpression(product, "Product List");
		
		mTracker.setScreenName("Product List"); 
		mTracker.send(screenViewBuilder.build());
	}



	/**
	 * Reports a completed purchase as one unit of the product at the parsed local price, with that
	 * price as revenue and zero tax and shipping. params must hold the localized price, aircraft,
	 * IAP and currency entries.
	 */
	void log_ecommerce_transaction(String event_name, Map<String, String> params)
	{
		// Keeps only digits and the decimal separator, so "AUD$19.81" becomes "19.81" and
		// "1.299,99 €" becomes "1299.99": a separator with another one after it, or a comma before
		// three final digits, groups thousands. The result must parse as a double, or parseDouble
		// throws NumberFormatException.
		String price_text = params.get(PARAMETER_PRICE_LOCALIZED).replaceAll("[^\\d.,]", "").replaceAll(",(?=\\d{3}$)|[.,](?=.*[.,])", "").replace(',', '.');
		double price = Double.parseDouble(price_text);

		ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE).setProductActionList("Product List");
		productAction.setTransactionId(create_transaction_id(params.get(PARAMETER_AIRCRAFT)));
		productAction.setTransactionRevenue(price);
		productAction.setTransactionTax(0.0);
		productAction.setTransactionShipping(0.0);

		Product product = get_product(params);
		product.setPrice(Double.parseDouble(price_text));
		product.setQuantity(1);

		HitBuilders.ScreenViewBuilder screenViewBuilder = new HitBuilders.ScreenViewBuilder().addProduct(product).setProductAction(productAction);
			
		// &cu is the currency code field; because it is set on the tracker, it also applies to
		// later hits until it is changed.
		mTracker.set("&cu", params.get(PARAMETER_CURRENCY));
		mTracker.setScreenName("Purchase");
		mTracker.send(screenViewBuilder.build());
	}



	/**
	 * Strips all whitespace from the name and appends the millisecond within the current second, 0
	 * to 999, unpadded: Blue Jet at 12:00:00.042 gives BlueJet42. aircraft_name must not be null.
	 */
	String create_transaction_id(String aircraft_name)
	{
		Integer millisecond = Calendar.getInstance().get(Calendar.MILLISECOND);
        return aircraft_name.replaceAll("\\s+", "") + millisecond.toString();
	}



	/**
	 * The IAP entry must be present, because it is tested with isEmpty before any null check. An
	 * empty id becomes UNKNOWN IAP ID, and a missing or empty aircraft becomes UNKNOWN AIRCRAFT.
	 */
	Product get_product(Map<String, String> params)
	{
		String product_id = params.get(PARAMETER_IAP);
		if(product_id.isEmpty())
		{
			product_id = "UNKNOWN IAP ID";
		}

		String aircraft = params.get(PARAMETER_AIRCRAFT);
		if(aircraft == null || aircraft.isEmpty())
		{
			aircraft = "UNKNOWN AIRCRAFT";
		}

		return new Product().setId(product_id).setName(aircraft).setCategory("Aircraft");
	}



	/**
	 * Attaches each parameter as a custom dimension whose index comes from its key, so a Region
	 * entry fills dimension 3. A key outside the PARAMETER_ names is passed with index -1. There
	 * are two overloads because ScreenViewBuilder and EventBuilder are separate types.
	 */
	void set_custom_dimensions_on_ga_object(Map<String, String> params, HitBuilders.ScreenViewBuilder builder)
	{
        Set<Map.Entry<String, String>> entryset = params.entrySet();
		Iterator<Map.Entry<String, String>> iterator = entryset.iterator();
		while(iterator.hasNext())
		{
            Map.Entry<String, String> entry = iterator.next();

			String key = entry.getKey();
			String value = entry.getValue();
			builder.setCustomDimension(get_custom_dimension_from_string(key), value);
		}
	}



    /**
     * Same loop as the screen-view overload, for event hits; for example, a Score entry fills
     * dimension 6.
     */
    void set_custom_dimensions_on_ga_object(Map<String, String> params, HitBuilders.EventBuilder builder)
    {
        Set<Map.Entry<String, String>> entryset = params.entrySet();
        Iterator<Map.Entry<String, String>> iterator = entryset.iterator();
        while(iterator.hasNext())
        {
            Map.Entry<String, String> entry = iterator.next();

            String key = entry.getKey();
            String value = entry.getValue();
            builder.setCustomDimension(get_custom_dimension_from_string(key), value);
        }
    }



	/**
	 * Maps each PARAMETER_ key to its custom dimension index, from Flight Type as 1 through FPS as
	 * 20.
	 */
	int get_custom_dimension_from_string(String str)
	{
		// A key that is no PARAMETER_ value maps to -1.
		switch(str)
		{
			case PARAMETER_FLIGHT_TYPE:
				return 1;
			case PARAMETER_AIRCRAFT:
				return 2;
			case PARAMETER_REGION:
				return 3;
			case PARAMETER_MISSION:
				return 4;
			case PARAMETER_END_CONDITION:
				return 5;
			case PARAMETER_SCORE:
				return 6;
			case PARAMETER_RETRY:
				return 7;
			case PARAMETER_IAP:
				return 8;
			case PARAMETER_SOCIAL:
				return 9;
			case PARAMETER_SCREEN:
				return 10;
			case PARAMETER_PRICE_LOCALIZED:
				return 11;
			case PARAMETER_PRICE_USD:
				return 12;
			case PARAMETER_CURRENCY:
				return 13;
			case PARAMETER_LOGGED_IN_TO_GAME_CENTER:
				return 14;
			case PARAMETER_DEVICE_BUCKET:
				return 15;
			case PARAMETER_CPU_SPEED:
				return 16;
			case PARAMETER_CPU_CORES:
				return 17;
			case PARAMETER_GPU_RENDERER:
				return 18;
			case PARAMETER_DPI:
				return 19;
			case PARAMETER_FPS:
				return 20;
			default:
				return -1;
		}
	}
}
