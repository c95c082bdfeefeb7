/*
 * Joins process instance ids and splits them again through one shared instance that holds no
 * state.
 */
package ibase.wrkflw.utility;

/**
 * Process instance ids: PROCESS_ID + "_" + INSTANCE_ID, taken apart at the last "_".
 */
public class WorkflowProcessIdGenerator
{
  private static final WorkflowProcessIdGenerator INSTANCE = new WorkflowProcessIdGenerator();

  public static WorkflowProcessIdGenerator getInstance()
  {
    return INSTANCE;
  }

  public String getProcessInstanceId(String processId, String instanceId)
  {
    return processId + "_" + instanceId;
  }

  public String getProcessId(String prcInstId)
  {
    // Splitting at the last underscore keeps the underscores in the process id: "SO_APPROVAL_1"
    // gives SO_APPROVAL and 1. A text with no underscore throws StringIndexOutOfBoundsException.
    return prcInstId.substring(0, prcInstId.lastIndexOf('_'));
  }

  public String getInstanceId(String prcInstId)
  {
    return prcInstId.substring(prcInstId.lastIndexOf('_') + 1);
  }
}
