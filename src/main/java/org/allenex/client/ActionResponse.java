/*
 * Carries the outcome of a client action: an accept flag and, on failure, an ActionException. A
 * response built without an exception starts accepted, and any with* method attaches an exception
 * and marks it rejected. The static factories build accepted responses or failed ones wrapping
 * local or remote exceptions.
 */
package org.allenex.client;

import org.allenex.exceptions.ActionException;

/**
 * The parent class of the responses.
 */
public class ActionResponse {
  /**
   * One instance is created at class load and returned by normalResponse, so every caller of
   * normalResponse gets this same object.
   */
  public static final ActionResponse NORMAL_RESPONSE = new ActionResponse();

  private boolean accept;
  private ActionException exception;


  ActionResponse(ActionException exception) {
    this.accept = false;
    this.exception = exception;
  }

  ActionResponse() {
    this.accept = true;
  }

  /**
   * Each with* method sets the exception and clears accept together, so an attached exception
   * always comes with isAccept false.
   */
  public void withException(ActionException exception) {
    this.exception = exception;
    this.accept = false;
  }

  public void withLocalException(String msg) {
    this.exception = ActionException.localException(msg);
    this.accept = false;
  }

  public void withRemoteException(String msg, Throwable e) {
    this.exception = ActionException.remoteException(msg, e);
    this.accept = false;
  }

  public boolean isAccept() {
    return accept;
  }

  public ActionException getException() {
    return exception;
  }

  public static ActionResponse newResponse() {
    return new ActionResponse();
  }

  public static ActionResponse normalResponse() {
    return NORMAL_RESPONSE;
  }

  public static ActionResponse failureResponse(ActionException exception) {
    return new ActionResponse(exception);
  }

  public static ActionResponse localFailureResponse(String msg) {
    return failureResponse(ActionException.localException(msg));
  }

  public static ActionResponse localFailureResponse(String msg, Throwable e) {
    return failureResponse(ActionException.localException(msg, e));
  }

  public static ActionResponse remoteFailureResponse(String msg, Throwable e) {
    return failureResponse(ActionException.remoteException(msg, e));
  }
}
