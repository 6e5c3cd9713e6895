/*
 * Holds a configuration tree as nested, mutable public fields, each object created with defaults:
 * false flags, empty lists, zero timeouts and port 7672.
 */
package com.lanrilor.iiot.apps.config.common;

import java.util.ArrayList;
import java.util.List;

public class RddcEntity {

    public boolean Enabled=false;
    public ProvidedServices ProvidedServices=new ProvidedServices();
    public Communication Communication =new Communication();



    /**
     * The inner classes are non-static, so each instance is bound to an enclosing RddcEntity; the
     * field initializers create them that way.
     */
    public class ProvidedServices {
        public List<String> Services=new ArrayList<>();
        public ClockSync ClockSync=new ClockSync();
        public boolean DefaultPrimary=false;
        public boolean CanTwoPrimaryServices =false;
    }

    public class ClockSync{
        public boolean Enabled=false;
    }

    public class Communication{
        /**
         * The timeouts have no initializer and start at zero.
         */
        public int ConnectTimeout;
        public int OperationTimeout;
        public IPAddress Local=new IPAddress();
        public IPAddress Remote=new IPAddress();
        public boolean NetworkRDDCEnabled=false;
    }
    public class IPAddress{
        public List<String> IPs=new ArrayList<>();

        public int Port=7672;
    }
}
