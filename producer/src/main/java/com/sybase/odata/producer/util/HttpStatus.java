package com.sybase.odata.producer.util;

/**
 * Enumerator for the HTTP statuses the OData Producer uses
 */
public enum HttpStatus {
  //sort them alphabetically
  /**
   * Request accepted
   */
  ACCEPTED(202, "Accepted"),

  /**
   * Bad request
   */
  BAD_REQUEST(400, "Bad Request"),

  /**
   * Entity created
   */
  CREATED(201, "Created"),

  /**
   * Forbidden request
   */
  FORBIDDEN(403, "Forbidden"),

  /**
   * Internal error
   */
  INTERNAL_SERVER_ERROR(500, "Internal Server Error"),

  /**
   * No content
   */
  NO_CONTENT(204, "No Content"),

  /**
   * Resource not found
   */
  NOT_FOUND(404, "Not Found"),

  /**
   * OK, successful request
   */
  OK(200, "OK"),

  /**
   * Unauthorized request
   */
  UNAUTHORIZED(401, "Unauthorized");

  /**
   * This is the reason phrase, returned by toString.
   */
  private String msg;
  private int code;

  private HttpStatus(int code, String msg) {
    this.code = code;
    this.msg = msg;
  }

  public int getCode() {
    return this.code;
  }

  /**
   * Printing or concatenating a constant gives its reason phrase, such as "Not Found". name()
   * still gives "NOT_FOUND".
   */
  @Override
  public String toString() {
    return this.msg;
  }
}
