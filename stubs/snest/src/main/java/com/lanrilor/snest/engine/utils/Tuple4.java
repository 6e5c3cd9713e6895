/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.utils;

public class Tuple4<T1, T2, T3, T4> extends Tuple3<T1, T2, T3> {
    private T4 item4;

    public Tuple4() {
    }

    public Tuple4(T1 item1, T2 item2, T3 item3, T4 item4) {
        super(item1, item2, item3);
        this.item4 = item4;
    }

    public T4 getItem4() {
        return item4;
    }

    public void setItem4(T4 item4) {
        this.item4 = item4;
    }
}
