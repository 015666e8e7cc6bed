/*
 * Holds the shared constants: HTTP header and method names, OData system query option names,
 * configuration keys and their allowed values, media types and charset defaults. CharsetUtil reads
 * the charset constants to pick request and response encodings, ExceptionDump puts PRODUCT_VERSION
 * into each dump file name, and ODataPathSegment uses NULL and UNNAMED_KEY when parsing key
 * predicates. Every member is public static final, so the values are fixed at class load and
 * shared by all callers.
 */
package com.sybase.odata.producer.util;

import org.odata4j.core.ODataVersion;

/**
 * Constants for the module
 */
public class Constants {

  /**
   * ExceptionDump appends this number to its "ODP" prefix, so dump files are named like
   * ODP16_20xxxxxx_xxxxxx_xxx.txt.
   */
  public final static int PRODUCT_VERSION = 16;

  public final static String PRODUCT_NAME = "SAP Sybase OData Producer";

  public final static String DEFAULT_NAMESPACE = "SAPSybaseOData";

  public final static String DEFAULT_CONTAINER = "SAPSybaseOData_Container";

  public final static ODataVersion CURRENT_ODATA_VERSION = ODataVersion.V2;

  public final static ODataVersion MINIMUM_ODATA_VERSION = ODataVersion.V2;

  /**
   * getResponseCharset upper-cases the Accept-Charset value before searching for this string, so
   * "utf-8;q=0.5" still matches and the method returns exactly this spelling.
   */
  public final static String UTF8 = "UTF-8";

  /**
   * getResponseCharset returns this value when the Accept-Charset header is absent (null).
   */
  public final static String PRODUCER_DEFAULT_CHARSET = UTF8;

  public final static String HTTP_DATA_SERVICE_VERSION = "DataServiceVersion";

  public final static String HTTP_MAX_DATA_SERVICE_VERSION = "MaxDataServiceVersion";

  public final static String HTTP_MIN_DATA_SERVICE_VERSION = "MinDataServiceVersion";

  public final static String HTTP_CONTENT_TRANS_ENC = "Content-Transfer-Encoding";

  public final static String HTTP_CONTENT_ID = "Content-ID";

  public final static String HTTP_XMETHOD = "X-HTTP-METHOD";

  public final static String HTTP_NO_CACHE = "no-cache";

  public final static String HTTP_REFERER = "Referer";

  public final static String HTTP_APPLICATION_HTTP = "application/http";

  public final static String HTTP_USER_AGENT = "User-Agent";

  public final static String HTTP_CONTENT_TYPE = "Content-Type";

  public final static String HTTP_LOCATION = "Location";

  public final static String HTTP_CACHE_CONTROL = "Cache-Control";

  public final static String HTTP_AUTHORIZATION = "Authorization";

  public final static String HTTP_WWW_AUTHENTICATE = "WWW-Authenticate";

  public final static String HTTP_ACCEPT = "Accept";

  public final static String HTTP_ACCEPT_CHARSET = "Accept-Charset";

  public final static String MULTIPART_MIXED = "multipart/mixed";

  public final static String HTTP_GET = "GET";

  public final static String HTTP_POST = "POST";

  public final static String HTTP_PUT = "PUT";

  public final static String HTTP_MERGE = "MERGE";

  public final static String HTTP_PATCH = "PATCH";

  public final static String HTTP_DELETE = "DELETE";

  public final static String SOURCE = "Source";

  public final static String TARGET = "Target";

  public final static String LINK_REL_REFERENCE =
    "http://schemas.microsoft.com/ado/2007/08/dataservices/related/";

  // System query options
  public final static String SELECT = "$select";

  public final static String EXPAND = "$expand";

  public final static String ORDER_BY = "$orderby";

  public final static String STAR = "*";

  public final static String ASC = "asc";

  public final static String DESC = "desc";

  /**
   * buildKeyPredicateMap rejects a trimmed key value equal to this exact lower-case text with
   * error 40005, so "(Id=null)" fails while "(Id=NULL)" is accepted as a value.
   */
  public final static String NULL = "null";

  public final static String TOP = "$top";

  public final static String SKIP = "$skip";

  public final static String SKIP_TOKEN = "$skiptoken";

  public final static String FORMAT = "$format";

  public final static String INLINE_COUNT = "$inlinecount";

  public final static String FILTER = "$filter";

  public final static String COUNT = "$count";

  public final static String VALUE = "$value";

  public final static String METADATA = "$metadata";

  public final static String BATCH = "$batch";

  public final static String LINKS = "$links";

  // inlinecount
  public final static String ALL_PAGES = "allpages";

  public final static String NONE = "none";

  public final static String TRUE = "true";

  public final static String TRUE_NUM = "1";

  public final static String FALSE = "false";

  public final static String FALSE_NUM = "0";

  // Configuration definitions
  public final static String CONF_INIT_PARAM = "odataConfigFile";

  /**
   * The four verbosity values are kept as strings, running from "1" for errors up to "4" for debug
   * output.
   */
  public final static String CONF_LOG_FILE = "LogFile";

  public final static String CONF_LOG_VERBOSITY = "LogVerbosity";

  public final static String CONF_LOG_ERROR = "1";

  public final static String CONF_LOG_INFO = "2";

  public final static String CONF_LOG_REQUEST = "3";

  public final static String CONF_LOG_DEBUG = "4";

  public final static String CONF_AUTHENTICATION = "Authentication";

  public final static String CONF_AUTH_NONE = "none";

  public final static String CONF_AUTH_DB = "database";

  public final static String CONF_CONN_STR = "DbConnectionString";

  public final static String CONF_MAX_FEED_SIZE = "PageSize";

  public final static String CONF_MAX_POOL_SIZE = "ConnectionPoolMaximum";

  public final static String CONF_SERVICE_ROOT = "ServiceRoot";

  public final static String CONF_READONLY = "ReadOnly";

  public final static String CONF_READONLY_T = "true";

  public final static String CONF_READONLY_F = "false";

  public final static String CONF_SHUTDOWN_PORT = "ShutdownListenerPort";

  public final static int CONF_SHUTDOWN_PORT_DEFAULT = 2449;

  public final static String CONF_SERVER_PORT = "ServerPort";

  public final static int CONF_SERVER_PORT_DEFAULT = 8080;

  public final static String CONF_KEYSTORE = "SSLKeyStore";

  public final static String CONF_KEYSTORE_PASS = "SSLKeyStorePassword";

  public final static String CONF_QUIET_CONSOLE = "QuietConsole";

  public final static String CONF_QUIET_CONSOLE_T = "true";

  public final static String CONF_QUIET_CONSOLE_F = "false";

  public final static String CONF_DB_PRODUCT = "DbProduct";

  public final static String CONF_DB_SA = "sqlanywhere";

  public final static String CONF_DB_ASE = "ase";

  public final static String CONF_MODEL = "Model";

  public final static String CONF_MODEL_CONN_STRING = "ModelConnectionString";

  public final static String CONF_XML_4_ATOM = "__XML4ATOM";

  public final static String LOGGER_NAME =
    "com.sybase.odata.producer.util.Logger";

  /**
   * Map key used when a predicate holds a single value with no name; "(5)" becomes a map with this
   * key mapped to "5".
   */
  public final static String UNNAMED_KEY = "__unnamed_key";

  public final static String XML = "xml";

  public final static String ATOM = "atom";

  public final static String JSON = "json";

  public final static String HTTP1_1 = "HTTP/1.1";

  public final static String NAN = "Nan";

  public final static String NEGATIVE_INF = "-INF";

  public final static String POSITIVE_INF = "INF";

  public final static long MAX_LENGTH = Long.MAX_VALUE;

  public final static String MAX_LENGTH_STRING = "max";

  public final static int MAX_DEFAULT_OUTPUT_LENGTH = 50;

  public final static int MAX_DEFAULT_LENGTH = 256;

  /**
   * getRequestCharset returns this when the Content-Type value is null or carries no charset
   * parameter.
   */
  public final static String DEFAULT_HTTP_CHARSET = "ISO-8859-1";

  /**
   * Must stay lower-case, because getRequestCharset lower-cases the Content-Type before searching
   * for it; the trailing '=' makes the extracted value start right after the sign.
   */
  public final static String HTTP_CHARSET_PARAMETER = "charset=";

  /**
   * Derived from the string, so it is 8; in "text/xml; charset=UTF-8" the match is at index 10 and
   * the value starts at 10 + 8 = 18, the 'U'.
   */
  public final static int HTTP_CHARSET_PARAMETER_LENGTH =
    HTTP_CHARSET_PARAMETER.length();

  /**
   * Twenty digits hold the largest unsigned 64-bit value, 18446744073709551615, and the scale of 0
   * leaves no fractional digits.
   */
  public final static int UBIGINT_PRECISION = 20;

  public final static int UBIGINT_SCALE = 0;

  public final static String APPLICATION_ATOM_XML = "application/atom+xml";

  public final static String APPLICATION_JSON = "application/json";

  public final static String APPLICATION_XML = "application/xml";

  public final static String TEXT_PLAIN = "text/plain";

}
