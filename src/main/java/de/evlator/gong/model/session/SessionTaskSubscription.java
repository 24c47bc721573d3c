/*
 * Parses a plain-text reply of the form "hint:message" from a subscription request. A hint of true
 * or false, in any letter case, sets the result, with the text after the first colon as the
 * message. Any other hint counts as not ok and gets a fallback message. An exception while reading
 * marks the task as a processing failure.
 */
package de.evlator.gong.model.session;

import de.evlator.io.StreamUtil;
import de.evlator.net.http.HttpClientTask;
import de.evlator.net.http.HttpClientTaskState;
import de.evlator.util.Log;

import java.io.IOException;
import java.io.InputStream;

class SessionTaskSubscription extends HttpClientTask
{

  private boolean aOutOk;

  private String aOutMessage;

  @Override
  public void onProcess(InputStream pInputStream) throws IOException
  {
    String aResponse = null;
    try
    {
      aResponse = StreamUtil.getContent(pInputStream);
      String aMessage = null;
      final int aCut = aResponse.indexOf(':');
      final String aHint;
      if (aCut >= 0)
      {
        // Only the first colon splits, so "false:a:b" gives hint "false" and message "a:b"; with
        // no colon the message stays null.
        aMessage = aResponse.substring(aCut + 1);
        aHint = aResponse.substring(0, aCut);
      }
      else
        aHint = aResponse;
      final boolean aOk;
      if (aHint.equalsIgnoreCase("true"))
        aOk = true;
      else if (aHint.equalsIgnoreCase("false"))
        aOk = false;
      else
      {
        // Any other hint, such as an empty reply, replaces a message from the reply with the
        // fallback text.
        aOk = false;
        aMessage = "Es ist ein Fehler bei der Überprüfung aufgetreten";
      }
      aOutOk = aOk;
      aOutMessage = aMessage;
    }
    catch (Throwable e)
    {
      Log.e(this, e);
      setErrorState(HttpClientTaskState.FailureProcessing, e, aResponse);
      if (aOutMessage == null)
        aOutMessage = "Es ist ein Fehler bei der Überprüfung aufgetreten";
    }
  }

  public boolean isOk()
  {
    return aOutOk;
  }

  public String getMessage()
  {
    return aOutMessage;
  }

}
