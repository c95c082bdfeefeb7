/*
 * Logs workflow messages through BaseLogger at level "3", with no user.
 */
package ibase.wrkflw.utility;

import ibase.utility.BaseLogger;

public class WorkflowLogger
{
  public static void info(String message)
  {
    BaseLogger.log("3", null, null, message);
  }
}
