/*
 * Supplies the fixed set of built-in standard orders, each with an order id, a display name and a
 * forbid flag. getStandardOrders builds a new list on every call with all six orders not
 * forbidden, so setting forbid on a returned order affects only that caller's copy.
 */
package com.lanrilor.iiot.apps.thing.common;

import java.util.ArrayList;
import java.util.List;

public class StandardOrderUtil {
    /**
     * forbid is a Boolean object while the constructor takes a primitive, so getForbid returns
     * null only after setForbid(null).
     */
    public static class StandardOrder{
        private String order_id;
        private String name;
        private Boolean forbid;

        public void setForbid(Boolean forbid) {
            this.forbid = forbid;
        }

        public StandardOrder(String order_id, String name, boolean forbid) {
            this.order_id = order_id;
            this.name = name;
            this.forbid = forbid;
        }

        public String getOrder_id() {
            return order_id;
        }

        public String getName() {
            return name;
        }

        public Boolean getForbid() {
            return forbid;
        }
    }

    public static List<StandardOrder> getStandardOrders(){
        List<StandardOrder> orders = new ArrayList<>();
        orders.add(new StandardOrder("sie_soft_reboot","服务重启",false));
        orders.add(new StandardOrder("sie_hard_reboot","硬件重启",false));
        orders.add(new StandardOrder("sie_rouse","唤醒",false));
        orders.add(new StandardOrder("sie_turnoff","关机",false));
        orders.add(new StandardOrder("sie_NTP","校时",false));
        orders.add(new StandardOrder("sie_sleep","休眠",false));
        return orders;
    }
}
