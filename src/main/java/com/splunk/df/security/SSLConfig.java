/*
 * Turns a JSON string holding server settings (a "server" object with "sslConfig" and
 * "dfs_security" stanzas) into two maps of non-empty string values, and answers TLS questions from
 * those maps. One shared instance is built by whichever getInstance call runs first, and later
 * calls return that same instance. The DFC and DFW getters pick a keystore, truststore or password
 * by a fixed precedence: node-specific keys, then Spark "spark.ssl.*" settings read through
 * NIOTls.getConf, then the dfs_* override keys, then a built-in default. The constructor also
 * builds toDFW, a reduced JSON string holding only the keys a DFW needs.
 */
package com.splunk.df.security;

import com.splunk.df.util.DFSException;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.log4j.Logger;
import org.apache.spark.SparkFiles;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable, so the instance fields (raw input, DFW JSON and both maps) travel with it; static
 * fields, including the shared instance and the logger, are not part of the serialized form.
 */
public class SSLConfig implements Serializable {
  final static Logger logger = Logger.getLogger(SSLConfig.class);

  /**
   * Set once, by the first getInstance call that succeeds, and never reset, so any input passed
   * after that point is ignored.
   */
  private static SSLConfig sslConfigInstance;

  private static final String TLS_ENABLED_DEFAULT = "false";
  private static final String SPLUNK_HOME = System.getenv("SPLUNK_HOME");
  // Set of strings containing TLS versions supported by DFS (lower case)
  private static HashSet<String> supportedTLSVersions =
      new HashSet<>(Arrays.asList("tlsv1.2"));

  // server.conf
  public static final String SERVER_CONF_NAME = "server";

  // sslConfig stanza
  private static final String SSL_CONFIG_STANZA = "sslConfig";
  private static final String PRIVATE_KEY_FILE = "private_key_file";
  private static final String CERT_FILE = "cert_file";
  private static final String PRIVATE_KEY_PASSWORD = "private_key_password";
  private static final String CA_CERT_FILE = "ca_cert_file";
  /**
   * Only these four sslConfig keys are copied into sslConfigsStanzaConfigs; any other key in that
   * stanza is dropped.
   */
  private static final String[] SSL_CONFIG_STANZA_LIST = new String[] {PRIVATE_KEY_FILE, CERT_FILE, PRIVATE_KEY_PASSWORD, CA_CERT_FILE};

  // dfs_security stanza
  public static final String DFS_SECURITY_STANZA = "dfs_security";
  // TLS parameters
  private static final String TLS_ENABLED = "tls_enabled";
  private static final String TLS_PROTOCOL = "tls_protocol";
  private static final String OVERRIDE_DEFAULT_CERTIFICATE = "override_default_certificate";
  private static final String USE_SPARK_SECURITY_CONFIGS = "use_spark_security_configs";
  private static final String USE_NODE_SPECIFIC_CERTIFICATES = "use_node_specific_certificates";
  private static final String VERIFY_SEARCH_PEER_TO_DFW_CLIENT_CERTIFICATE = "verify_search_peer_to_dfw_client_certificate";
  private static final String SEARCH_PEER_TO_DFW_COMMON_NAME_LIST = "search_peer_to_dfw_common_name_list";
  private static final String SEARCH_PEER_TO_DFW_ALT_NAME_LIST = "search_peer_to_dfw_alt_name_list";
  // Legacy parameter
  private static final String LEGACY_CA_CERTIFICATE_FOLDER = "legacy_ca_certificate_folder";
  // Default cert parameters
  private static final String DFS_KEYSTORE_PATH = "dfs_keystore_path";
  private static final String DFS_TRUSTSTORE_PATH = "dfs_truststore_path";
  private static final String DFS_KEYSTORE_PASSWORD = "dfs_keystore_password";
  private static final String DFS_KEY_PASSWORD = "dfs_key_password";
  private static final String DFS_TRUSTSTORE_PASSWORD = "dfs_truststore_password";
  // DFC cert parameters
  private static final String DFC_KEYSTORE_PATH = "dfc_keystore_path";
  private static final String DFC_TRUSTSTORE_PATH = "dfc_truststore_path";
  private static final String DFC_KEYSTORE_PASSWORD = "dfc_keystore_password";
  private static final String DFC_KEY_PASSWORD = "dfc_key_password";
  private static final String DFC_TRUSTSTORE_PASSWORD = "dfc_truststore_password";
  // DFW cert parameters
  private static final String DFW_KEYSTORE_PATH = "dfw_keystore_path";
  private static final String DFW_TRUSTSTORE_PATH = "dfw_truststore_path";
  private static final String DFW_KEYSTORE_PASSWORD = "dfw_keystore_password";
  private static final String DFW_KEY_PASSWORD = "dfw_key_password";
  private static final String DFW_TRUSTSTORE_PASSWORD = "dfw_truststore_password";

  /**
   * Keys read from dfs_security by the constructor loop; default_dfw_keystore_password is absent
   * here and is read only through the to_dfw path.
   */
  private static final String[] DFS_SECURITY_STANZA_LIST = new String[] {
      TLS_ENABLED,
      TLS_PROTOCOL,
      OVERRIDE_DEFAULT_CERTIFICATE,
      USE_SPARK_SECURITY_CONFIGS,
      USE_NODE_SPECIFIC_CERTIFICATES,
      VERIFY_SEARCH_PEER_TO_DFW_CLIENT_CERTIFICATE,
      SEARCH_PEER_TO_DFW_COMMON_NAME_LIST,
      SEARCH_PEER_TO_DFW_ALT_NAME_LIST,
      LEGACY_CA_CERTIFICATE_FOLDER,
      DFS_KEYSTORE_PATH,
      DFS_TRUSTSTORE_PATH,
      DFS_KEYSTORE_PASSWORD,
      DFS_KEY_PASSWORD,
      DFS_TRUSTSTORE_PASSWORD,
      DFC_KEYSTORE_PATH,
      DFC_TRUSTSTORE_PATH,
      DFC_KEYSTORE_PASSWORD,
      DFC_KEY_PASSWORD,
      DFC_TRUSTSTORE_PASSWORD,
      DFW_KEYSTORE_PATH,
      DFW_TRUSTSTORE_PATH,
      DFW_KEYSTORE_PASSWORD,
      DFW_KEY_PASSWORD,
      DFW_TRUSTSTORE_PASSWORD,
  };

  /**
   * Top-level input key; only the string value "true" makes the constructor read
   * default_dfw_keystore_password, and a JSON boolean true does not match.
   */
  public static final String TO_DFW = "to_dfw";
  public static final String DEFAULT_DFW_KEYSTORE_PASSWORD = "default_dfw_keystore_password";
  // Parameters needed by a DFW to do TLS configuration
  private static final String[] SEND_TO_DFW_LIST = new String[] {
      TLS_ENABLED,
      DEFAULT_DFW_KEYSTORE_PASSWORD,
      TLS_PROTOCOL,
      OVERRIDE_DEFAULT_CERTIFICATE,
      USE_SPARK_SECURITY_CONFIGS,
      USE_NODE_SPECIFIC_CERTIFICATES,
      VERIFY_SEARCH_PEER_TO_DFW_CLIENT_CERTIFICATE,
      SEARCH_PEER_TO_DFW_COMMON_NAME_LIST,
      SEARCH_PEER_TO_DFW_ALT_NAME_LIST,
      DFS_KEYSTORE_PATH,
      DFS_TRUSTSTORE_PATH,
      DFS_KEYSTORE_PASSWORD,
      DFS_KEY_PASSWORD,
      DFS_TRUSTSTORE_PASSWORD,
      DFW_KEYSTORE_PATH,
      DFW_TRUSTSTORE_PATH,
      DFW_KEYSTORE_PASSWORD,
      DFW_KEY_PASSWORD,
      DFW_TRUSTSTORE_PASSWORD,
  };

  /**
   * The input string exactly as given; getServerConf and toString both return it.
   */
  private String serverConf;
  /**
   * JSON text of the form {"server":{"dfs_security":{...}}} holding only SEND_TO_DFW_LIST keys
   * that have values.
   */
  private String toDFW;
  /**
   * Holds only keys from SSL_CONFIG_STANZA_LIST whose values are non-empty, so a missing key and
   * an empty key both read as null.
   */
  private HashMap<String, String> sslConfigsStanzaConfigs =
      new HashMap<String, String>();
  /**
   * Holds non-empty dfs_security values, plus default_dfw_keystore_password when to_dfw is "true";
   * every getter and the toDFW build read from this map.
   */
  private HashMap<String, String> dfsSecurityStanzaConfigs =
      new HashMap<String, String>();

  /**
   * With no input, serverConf and toDFW are both
   * {"server":{"dfs_security":{"tls_enabled":"false"}}}, and every other getter falls to its
   * default branch.
   */
  private SSLConfig() {
    // If called with no stanzas, it is equivalent to having all defaults
    dfsSecurityStanzaConfigs.put(TLS_ENABLED, TLS_ENABLED_DEFAULT);
    JSONObject dfsSecurityJson = new JSONObject();
    dfsSecurityJson.put(TLS_ENABLED, TLS_ENABLED_DEFAULT);
    JSONObject dfsSecurityStanzaJson = new JSONObject();
    dfsSecurityStanzaJson.put(DFS_SECURITY_STANZA, dfsSecurityJson);
    JSONObject serverConfJson = new JSONObject();
    serverConfJson.put(SERVER_CONF_NAME, dfsSecurityStanzaJson);
    serverConf = serverConfJson.toString();
    toDFW = serverConfJson.toString();
  }

  /**
   * Throws JSONException on malformed input; getInstance(String) then leaves the shared instance
   * null, so a later call can try again.
   */
  private SSLConfig(String input) throws JSONException {
    serverConf = input;

    // Populate stanzas and config indicators
    JSONObject inputJson = new JSONObject(input);
    // A missing "server" or stanza object is not an error; the maps simply stay empty and the
    // getters return their defaults.
    if (inputJson.has(SERVER_CONF_NAME)) {
      JSONObject serverConfJson = inputJson.getJSONObject(SERVER_CONF_NAME);
      // sslConfig stanza
      if (serverConfJson.has(SSL_CONFIG_STANZA)) {
        JSONObject sslConfigStanzaJson = serverConfJson.getJSONObject(SSL_CONFIG_STANZA);
        for (String config : SSL_CONFIG_STANZA_LIST) {
          if (sslConfigStanzaJson.has(config)) {
            // Empty values are skipped, so "" never reaches the map and later lookups fall back to
            // their defaults.
            if (!sslConfigStanzaJson.getString(config).equals("")) {
              sslConfigsStanzaConfigs.put(config, sslConfigStanzaJson.getString(config));
            } else {
              sslConfigStanzaJson.remove(config);
            }
          }
        }
      }
      // dfs_security stanza
      if (serverConfJson.has(DFS_SECURITY_STANZA)) {
        JSONObject dfsSecurityStanzaJson =
            serverConfJson.getJSONObject(DFS_SECURITY_STANZA);
        // Keys are taken in list order; each key is stored at most once.
        for (String config : DFS_SECURITY_STANZA_LIST) {
          if (dfsSecurityStanzaJson.has(config)) {
            if (!dfsSecurityStanzaJson.getString(config).equals("")) {
              dfsSecurityStanzaConfigs.put(config, dfsSecurityStanzaJson.getString(config));
            } else {
              dfsSecurityStanzaJson.remove(config);
            }
          }
        }

        // pick up default_dfw_keystore_password from DFW interface
        if (inputJson.has(TO_DFW) && inputJson.get(TO_DFW) != null
            && inputJson.get(TO_DFW).equals("true")) {
          // called from DFW interface
          if (dfsSecurityStanzaJson.has(DEFAULT_DFW_KEYSTORE_PASSWORD)) {
            // Stored as given, even when empty, and returned by getDefaultDfwKeystorePassword as
            // the DFW fallback password.
            dfsSecurityStanzaConfigs.put(DEFAULT_DFW_KEYSTORE_PASSWORD,
                dfsSecurityStanzaJson.getString(DEFAULT_DFW_KEYSTORE_PASSWORD));
          }
        }
      }
    }

    // JSON for sending to DFW
    JSONObject sendToDFW = new JSONObject();
    // Add the ones a DFW needs
    for (String config : SEND_TO_DFW_LIST) {
      // Example: for dfs_security {"tls_enabled":"true","dfc_keystore_path":"/a"}, only
      // tls_enabled is copied, because DFC keys and legacy_ca_certificate_folder are not in
      // SEND_TO_DFW_LIST.
      if (dfsSecurityStanzaConfigs.containsKey(config)) {
        sendToDFW.put(config, dfsSecurityStanzaConfigs.get(config));
      }
    }

    // Wrap as server -> dfs_security
    JSONObject dfsSecurityStanzaJson = new JSONObject();
    // Wrapped in the same server and dfs_security nesting as the input, so a DFW can pass toDFW
    // back into getInstance(String) with to_dfw set.
    dfsSecurityStanzaJson.put(DFS_SECURITY_STANZA, sendToDFW);
    JSONObject serverConfJson = new JSONObject();
    serverConfJson.put(SERVER_CONF_NAME, dfsSecurityStanzaJson);
    toDFW = serverConfJson.toString();
  }

  /**
   * Synchronized, so concurrent first calls build only one instance; if the input-based overload
   * ran first, its parsed instance is returned.
   */
  public static synchronized SSLConfig getInstance() {
    if (sslConfigInstance == null) {
      sslConfigInstance = new SSLConfig();
    }
    return sslConfigInstance;
  }

  /**
   * Returns the existing instance unchanged when one exists, even if input differs from what built
   * it.
   */
  public static synchronized SSLConfig getInstance(String input) {
    if (sslConfigInstance == null) {
      sslConfigInstance = new SSLConfig(input);
    }
    return sslConfigInstance;
  }

  public String getServerConf() {
    return serverConf;
  }

  public String getPrivateKeyFile() {
    return sslConfigsStanzaConfigs.get(PRIVATE_KEY_FILE);
  }

  public String getCertFile() {
    return sslConfigsStanzaConfigs.get(CERT_FILE);
  }

  public String getPrivateKeyPassword() {
    return sslConfigsStanzaConfigs.get(PRIVATE_KEY_PASSWORD);
  }

  public String getCaCertFile() {
    return sslConfigsStanzaConfigs.get(CA_CERT_FILE);
  }

  /**
   * A case-sensitive match on the string "true"; "True", "1" or a missing key all give false,
   * which is also the constructor default.
   */
  public boolean isTlsEnabled() {
    String tlsEnable = dfsSecurityStanzaConfigs.get(TLS_ENABLED);
    if ((tlsEnable != null) && tlsEnable.equals("true")) {
      return true;
    }
    return false;
  }

  /**
   * Example: "TLSV1.2" lowercases to "tlsv1.2", is found in the supported set, and is returned
   * with its original casing; "TLSv1.3" throws; a missing value returns "TLSv1.2".
   */
  public String getTlsProtocol() throws DFSException {
    String tlsProtocol = dfsSecurityStanzaConfigs.get(TLS_PROTOCOL);
    if ((tlsProtocol != null) && !tlsProtocol.equals("")) {
      // Check if TLS version is in supported set
      if (!supportedTLSVersions.contains(tlsProtocol.toLowerCase())) {
        throw new DFSException("TLS protocol " + tlsProtocol + " is not supported in DFS");
      }
    } else { // If said parameter is not specified or it's
      // an empty string, return default value
      return "TLSv1.2";
    }

    return tlsProtocol;
  }

  /**
   * As with the other flags, only the exact string "true" enables this.
   */
  public boolean isOverrideDefaultCertificate() {
    String isOverwrite = dfsSecurityStanzaConfigs.get(OVERRIDE_DEFAULT_CERTIFICATE);
    if ((isOverwrite != null) && isOverwrite.equals("true")) {
      return true;
    }
    return false;
  }

  public boolean isUseSparkSecurityConfigs() {
    String useSparkSecurityConfigs = dfsSecurityStanzaConfigs.get(USE_SPARK_SECURITY_CONFIGS);
    if ((useSparkSecurityConfigs != null) && useSparkSecurityConfigs.equals("true")) {
      return true;
    }
    return false;
  }

  public boolean isUseNodeSpecificCertificates() {
    String useNodeSpecificCertificates = dfsSecurityStanzaConfigs.get(USE_NODE_SPECIFIC_CERTIFICATES);
    if ((useNodeSpecificCertificates != null) && useNodeSpecificCertificates.equals("true")) {
      return true;
    }
    return false;
  }

  public boolean isVerifySearchPeerToDFWClientCertificate() {
    String requireCertificate =
        dfsSecurityStanzaConfigs.get(VERIFY_SEARCH_PEER_TO_DFW_CLIENT_CERTIFICATE);
    if ((requireCertificate != null) && requireCertificate.equals("true")) {
      return true;
    }
    return false;
  }

  /**
   * Example: " Peer1 ,PEER2" gives ["peer1","peer2"]; order and duplicates are kept, and a missing
   * or empty value gives null, not an empty array.
   */
  public String[] getSearchPeerToDFWCommonNameList() {
    String cNames = dfsSecurityStanzaConfigs.get(SEARCH_PEER_TO_DFW_COMMON_NAME_LIST);
    if ((cNames != null) && !cNames.equals("")) {
      String[] names = cNames.split(",");
      for (int i=0; i<names.length; i++) {
        names[i]=names[i].trim().toLowerCase();
      }
      return names;
    }
    return null;
  }

  /**
   * Unlike the common-name list this returns a set, so "a.host,A.HOST" collapses to {"a.host"}; a
   * missing value gives null.
   */
  public HashSet<String> getSearchPeerToDFWAltNameList() {
    String altNames = dfsSecurityStanzaConfigs.get(SEARCH_PEER_TO_DFW_ALT_NAME_LIST);
    if ((altNames != null) && !altNames.equals("")) {
      String[] names = altNames.split(",");
      HashSet<String> nameSet = new HashSet<>();
      for (String name : names) {
        nameSet.add(name.trim().toLowerCase());
      }
      return nameSet;
    }
    return null;
  }

  /**
   * Because empty values were never stored, an empty legacy_ca_certificate_folder also falls back
   * to the constant default.
   */
  public String getOldCaCertificateFolder() {
    if (dfsSecurityStanzaConfigs.containsKey(LEGACY_CA_CERTIFICATE_FOLDER)) {
      return dfsSecurityStanzaConfigs.get(LEGACY_CA_CERTIFICATE_FOLDER);
    }
    return DFSSecurityConstants.DEFAULT_LEGACY_CA_CERTIFICATE_FOLDER_PATH;
  }

  public String getDFSKeystorePath() {
    return dfsSecurityStanzaConfigs.get(DFS_KEYSTORE_PATH);
  }

  public String getDFSTruststorePath() {
    return dfsSecurityStanzaConfigs.get(DFS_TRUSTSTORE_PATH);
  }

  public String getDFSKeystorePassword() {
    return dfsSecurityStanzaConfigs.get(DFS_KEYSTORE_PASSWORD);
  }

  public String getDFSKeyPassword() {
    return dfsSecurityStanzaConfigs.get(DFS_KEY_PASSWORD);
  }

  public String getDFSTruststorePassword() {
    return dfsSecurityStanzaConfigs.get(DFS_TRUSTSTORE_PASSWORD);
  }

  /**
   * Precedence: node-specific dfc_keystore_path, then spark.ssl.keyStore, then dfs_keystore_path
   * when the override flag is set, else the default path; a chosen source that is unset throws
   * instead of falling through.
   */
  public String getDFCKeystorePath() {
    String ksPath = DFSSecurityConstants.DEFAULT_KEYSTORE_PATH;
    if (isUseNodeSpecificCertificates()) {
      ksPath = dfsSecurityStanzaConfigs.get(DFC_KEYSTORE_PATH);
      if (ksPath == null) {
        logger.error("DFC keystore needs to be configured properly");
        throw new DFSException(logger, "Invalid DFC keystore path");
      }
    } else if (isUseSparkSecurityConfigs()) {
      ksPath = NIOTls.getConf("spark.ssl.keyStore");
      if (ksPath == null) {
        logger.error("DFC keystore needs to be configured properly in spark");
        throw new DFSException(logger, "Invalid DFC keystore path");
      }
    } else if (isOverrideDefaultCertificate()) {
      ksPath = getDFSKeystorePath();
      if (ksPath == null) {
        logger.error("DFS keystore needs to be configured properly");
        throw new DFSException(logger, "Invalid DFS keystore path");
      }
    }
    logger.info("DFC keystore: " + ksPath);
    return ksPath;
  }

  /**
   * Same precedence as getDFCKeystorePath, using the truststore keys and spark.ssl.trustStore.
   */
  public String getDFCTruststorePath() {
    String tsPath = DFSSecurityConstants.DEFAULT_TRUSTSTORE_PATH;
    if (isUseNodeSpecificCertificates()) {
      tsPath = dfsSecurityStanzaConfigs.get(DFC_TRUSTSTORE_PATH);
      if (tsPath == null) {
        logger.error("DFC truststore needs to be configured properly");
        throw new DFSException(logger, "Invalid DFC truststore path");
      }
    } else if (isUseSparkSecurityConfigs()) {
      tsPath = NIOTls.getConf("spark.ssl.trustStore");
      if (tsPath == null) {
        logger.error("DFC truststore needs to be configured properly in spark");
        throw new DFSException(logger, "Invalid DFC truststore path");
      }
    } else if (isOverrideDefaultCertificate()) {
      tsPath = getDFSTruststorePath();
      if (tsPath == null) {
        logger.error("DFS truststore needs to be configured properly");
        throw new DFSException(logger, "Invalid DFS truststore path");
      }
    }
    logger.info("DFC truststore: " + tsPath);
    return tsPath;
  }

  /**
   * Same precedence as the DFC paths; with no flag set, the password comes from
   * DFSSecurityUtils.generateKeyStorePasswd rather than from configuration.
   */
  public String getDFCKeystorePassword() throws IOException {
    if (isUseNodeSpecificCertificates()) {
      String ksPasswd = dfsSecurityStanzaConfigs.get(DFC_KEYSTORE_PASSWORD);
      if (ksPasswd == null) {
        logger.error("DFC keystore password needs to be configured properly");
        throw new DFSException(logger, "Invalid DFC keystore password");
      }
      return ksPasswd;
    } else if (isUseSparkSecurityConfigs()) {
      String ksPasswd = NIOTls.getConf("spark.ssl.keyStorePassword");
      if (ksPasswd == null) {
        logger.error("DFC keystore password needs to be configured properly in spark");
        throw new DFSException(logger, "Invalid DFC keystore password");
      }
      return ksPasswd;
    } else if (isOverrideDefaultCertificate()) {
      String ksPasswd = getDFSKeystorePassword();
      if (ksPasswd == null) {
        logger.error("DFS keystore password needs to be configured properly");
        throw new DFSException(logger, "Invalid DFS keystore password");
      }
      return ksPasswd;
    } else {
      return DFSSecurityUtils.generateKeyStorePasswd();
    }
  }

  /**
   * The Spark branch reads spark.ssl.keyPassword, which is separate from the keystore password;
   * the default branch uses the same generator as getDFCKeystorePassword.
   */
  public String getDFCKeyPassword() throws IOException {
    if (isUseNodeSpecificCertificates()) {
      String kPasswd = dfsSecurityStanzaConfigs.get(DFC_KEY_PASSWORD);
      if (kPasswd == null) {
        logger.error("DFC key password needs to be configured properly");
        throw new DFSException(logger, "Invalid DFC key password");
      }
      return kPasswd;
    } else if (isUseSparkSecurityConfigs()) {
      String kPasswd = NIOTls.getConf("spark.ssl.keyPassword");
      if (kPasswd == null) {
        logger.error("DFC key password needs to be configured properly in spark");
        throw new DFSException(logger, "Invalid DFC key password");
      }
      return kPasswd;
    } else if (isOverrideDefaultCertificate()) {
      String kPasswd = getDFSKeyPassword();
      if (kPasswd == null) {
        logger.error("DFS key password needs to be configured properly");
        throw new DFSException(logger, "Invalid DFS key password");
      }
      return kPasswd;
    } else {
      return DFSSecurityUtils.generateKeyStorePasswd();
    }
  }

  /**
   * Mirrors getDFCKeystorePassword with the truststore keys and spark.ssl.trustStorePassword.
   */
  public String getDFCTruststorePassword() throws IOException {
    if (isUseNodeSpecificCertificates()) {
      String tsPasswd = dfsSecurityStanzaConfigs.get(DFC_TRUSTSTORE_PASSWORD);
      if (tsPasswd == null) {
        logger.error("DFC truststore password needs to be configured properly");
        throw new DFSException(logger, "Invalid DFC truststore password");
      }
      return tsPasswd;
    } else if (isUseSparkSecurityConfigs()) {
      String tsPasswd = NIOTls.getConf("spark.ssl.trustStorePassword");
      if (tsPasswd == null) {
        logger.error("DFC truststore password " +
            "needs to be configured properly in spark");
        throw new DFSException(logger, "Invalid DFC truststore password");
      }
      return tsPasswd;
    } else if (isOverrideDefaultCertificate()) {
      String tsPasswd = getDFSTruststorePassword();
      if (tsPasswd == null) {
        logger.error("DFS truststore password needs to be configured properly");
        throw new DFSException(logger, "Invalid DFS truststore password");
      }
      return tsPasswd;
    } else {
      return DFSSecurityUtils.generateKeyStorePasswd();
    }
  }

  /**
   * The default is dfsks.jks as resolved by SparkFiles, the local path of a file distributed
   * through Spark, so it applies when running where Spark files are available.
   */
  public String getDFWKeystorePath() {
    String ksPath = SparkFiles.get("dfsks.jks");
    if (isUseNodeSpecificCertificates()) {
      ksPath = dfsSecurityStanzaConfigs.get(DFW_KEYSTORE_PATH);
      if (ksPath == null) {
        logger.error("DFW keystore needs to be configured properly");
        throw new DFSException(logger, "Invalid DFW keystore path");
      }
    } else if (isUseSparkSecurityConfigs()) {
      ksPath = NIOTls.getConf("spark.ssl.keyStore");
      if (ksPath == null) {
        logger.error("DFW keystore needs to be configured properly in spark");
        throw new DFSException(logger, "Invalid DFW keystore path");
      }
    } else if (isOverrideDefaultCertificate()) {
      // Needs dfs_keystore_path set, since new File rejects null; only its file name is kept, so
      // "/opt/certs/my.jks" resolves as SparkFiles.get("my.jks").
      File file = new File(getDFSKeystorePath());
      ksPath = SparkFiles.get(file.getName());
    }
    logger.info("DFW keystore: " + ksPath);
    return ksPath;
  }

  /**
   * Same precedence as getDFWKeystorePath; in the override branch only the file name of
   * dfs_truststore_path is used.
   */
  public String getDFWTruststorePath() {
    // Default truststore is the dfsts.jks file distributed through SparkFiles.
    String tsPath = SparkFiles.get("dfsts.jks");
    // If user has specified node-specific truststore paths, then use that
    if (isUseNodeSpecificCertificates()) {
      tsPath = dfsSecurityStanzaConfigs.get(DFW_TRUSTSTORE_PATH);
      if (tsPath == null) {
        logger.error("DFW truststore needs to be configured properly");
        throw new DFSException(logger, "Invalid DFW truststore path");
      }
    } else if (isUseSparkSecurityConfigs()) {
      // Else if Spark security configs are used, take the Spark truststore
      tsPath = NIOTls.getConf("spark.ssl.trustStore");
      if (tsPath == null) {
        logger.error("DFS truststore needs to be configured properly in spark");
        throw new DFSException(logger, "Invalid DFW truststore path");
      }
    } else if (isOverrideDefaultCertificate()) {
      // Else if the user has specified a default truststore then use that
      File file = new File(getDFSTruststorePath());
      // Example: dfs_truststore_path "/etc/ts/custom.jks" becomes SparkFiles.get("custom.jks").
      tsPath = SparkFiles.get(file.getName());
    }
    // Else fall back to the default jks file
    logger.info("DFW truststore: " + tsPath);
    return tsPath;
  }

  /**
   * With no flag set this returns default_dfw_keystore_password, which is null unless the instance
   * was built from input with to_dfw "true".
   */
  public String getDFWKeystorePassword() {
    if (isUseNodeSpecificCertificates()) {
      String ksPasswd = dfsSecurityStanzaConfigs.get(DFW_KEYSTORE_PASSWORD);
      if (ksPasswd == null) {
        logger.error("DFW keystore password needs to be configured properly");
        throw new DFSException(logger, "Invalid DFW keystore password");
      }
      return ksPasswd;
    } else if (isUseSparkSecurityConfigs()) {
      String ksPasswd = NIOTls.getConf("spark.ssl.keyStorePassword");
      if (ksPasswd == null) {
        logger.error("DFW keystore password needs to be configured properly in spark");
        throw new DFSException(logger, "Invalid DFW keystore password");
      }
      return ksPasswd;
    } else if (isOverrideDefaultCertificate()) {
      String ksPasswd = getDFSKeystorePassword();
      if (ksPasswd == null) {
        logger.error("DFS keystore password needs to be configured properly");
        throw new DFSException(logger, "Invalid DFS keystore password");
      }
      return ksPasswd;
    }
    // Reached only when none of the three flags is "true".
    return getDefaultDfwKeystorePassword();
  }

  /**
   * The default branch reuses the keystore default password for the key password.
   */
  public String getDFWKeyPassword() {
    if (isUseNodeSpecificCertificates()) {
      String kPasswd = dfsSecurityStanzaConfigs.get(DFW_KEY_PASSWORD);
      if (kPasswd == null) {
        logger.error("DFW key password needs to be configured properly");
        throw new DFSException(logger, "Invalid DFW key password");
      }
      return kPasswd;
    } else if (isUseSparkSecurityConfigs()) {
      String kPasswd = NIOTls.getConf("spark.ssl.keyPassword");
      if (kPasswd == null) {
        logger.error("DFW key password needs to be configured properly in spark");
        throw new DFSException(logger, "Invalid DFW key password");
      }
      return kPasswd;
    } else if (isOverrideDefaultCertificate()) {
      String kPasswd = getDFSKeyPassword();
      if (kPasswd == null) {
        logger.error("DFS key password needs to be configured properly");
        throw new DFSException(logger, "Invalid DFS key password");
      }
      return kPasswd;
    }
    return getDefaultDfwKeystorePassword();
  }

  /**
   * The default branch reuses the same default password, so the default truststore and keystore
   * share it.
   */
  public String getDFWTruststorePassword() {
    if (isUseNodeSpecificCertificates()) {
      String tsPasswd = dfsSecurityStanzaConfigs.get(DFW_TRUSTSTORE_PASSWORD);
      if (tsPasswd == null) {
        logger.error("DFW truststore password needs to be configured properly");
        throw new DFSException(logger, "Invalid DFW truststore password");
      }
      return tsPasswd;
    } else if (isUseSparkSecurityConfigs()) {
      String tsPasswd = NIOTls.getConf("spark.ssl.trustStorePassword");
      if (tsPasswd == null) {
        logger.error("DFW truststore password needs to be configured properly in spark");
        throw new DFSException(logger, "Invalid DFW Truststore password");
      }
      return tsPasswd;
    } else if (isOverrideDefaultCertificate()) {
      String tsPasswd = getDFSTruststorePassword();
      if (tsPasswd == null) {
        logger.error("DFS truststore password needs to be configured properly");
        throw new DFSException(logger, "Invalid DFS truststore password");
      }
      return tsPasswd;
    }
    return getDefaultDfwKeystorePassword();
  }

  /**
   * The string to hand a DFW; a DFW builds its own instance from it with to_dfw added.
   */
  public String getToDFW() {
    return toDFW;
  }

  /**
   * Returns null when the key was not read, for example on the no-argument instance or when to_dfw
   * was absent or not "true".
   */
  private String getDefaultDfwKeystorePassword() {
    return dfsSecurityStanzaConfigs.get(DEFAULT_DFW_KEYSTORE_PASSWORD);
  }

  /**
   * Returns the raw input rather than a rendering of the parsed maps.
   */
  @Override
  public String toString() {
    return serverConf;
  }
}
