package com.lanrilor.iiot.apps.accessopcua.common.opcua.client;

import java.io.File;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

/**
 * In getCer, certKey is the path of the private-key file; getKeyPair depends on it.
 */
public interface CerLoad {

    X509Certificate getCer(File cerPath, String certKey);

    KeyPair getKeyPair(File cerPath);

}
