// Stand-in for Play Games Services v2 (com.google.android.gms:play-services-games-v2, not served):
// loaded data; the stand-in's memory is never stale.
package com.google.android.gms.games;

public class AnnotatedData<T> {
    private final T m_data;

    AnnotatedData(T data) {
        m_data = data;
    }

    public T get() {
        return m_data;
    }

    public boolean isStale() {
        return false;
    }
}
