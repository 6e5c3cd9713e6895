package com.lanrilor.iiot.apps.config.common.opcua;

import java.io.File;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

public interface CerLoad {

    X509Certificate getCer(File cerPath, String certKey);

    KeyPair getKeyPair(File cerPath);

}
