/*
 * Writes XML into the ARGUMENT_VALUE_XML column of the WF_PRC_DATA row whose ARGUMENT_ID is
 * "$XML_DATA_ALL", for one workflow process instance. One updateWFPrcData overload builds that XML
 * from an object's stored edit data. The other takes a ready result XML and first copies the
 * instance's current WF_PRC_DATA rows into WF_PRC_DATA_TRAIL, tagged with a sequence-based tran id
 * and the activity. Both overloads go through updateXMLTypeStr. It cuts the text after the closing
 * root tag and binds it as a temporary CLOB into an XMLType(?) update. Connection ownership
 * differs: the first overload always uses its own connection, while the second uses the caller's
 * connection when one is given.
 */
package ibase.wrkflw.utility;

import ibase.system.config.AppConnectParm;
import ibase.system.config.ConnDriver;
import ibase.utility.BaseException;
import ibase.utility.BaseLogger;
import ibase.utility.CommonConstants;
import ibase.utility.E12GenericUtility;
import ibase.webitm.ejb.DBAccessEJB;
import ibase.webitm.ejb.MasterDataStatefulEJB;
import ibase.webitm.utility.DWFactory;
import ibase.webitm.utility.DWObject;
import ibase.webitm.utility.ITMException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import javax.naming.InitialContext;

import oracle.sql.BLOB;
import oracle.sql.CLOB;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UpdateWFDataUtility
{
  /**
   * Splits the combined prcInstId into process and instance ids, reads the object's header data as
   * edit XML, re-serializes its root element and stores it. The returned string is always empty,
   * so results show only in the log or as an ITMException.
   */
  public String updateWFPrcData(String prcInstId,String objName,String refId,String refSer) throws RemoteException, ITMException
  {
    String query = null;
    String xmlData = null;
    String returnStr = "";
    Connection conn = null;
    Element docElement = null;
    PreparedStatement pStmt = null;
    ArrayList objFormsDetailList = null;
    ArrayList bindVarValues = new ArrayList();
    ArrayList bindVarTypes = new ArrayList();
    try
    {
      BaseLogger.log("3",null,null,"updateWFPrcData :: prcInstId =[" +prcInstId+ "], objName =[" +objName+"], refId =[" +refId+"], refSer =[" +refSer+"]");
      E12GenericUtility genericUtility = new E12GenericUtility();				
      ConnDriver connDriver = new ConnDriver();
      // This overload always opens, commits and closes its own connection.
      conn = connDriver.getConnectDB("Driver");      
      AppConnectParm appConnect = new AppConnectParm();
      InitialContext ctx = new InitialContext(appConnect.getProperty());
			
      //Get the process and instance Id from processInstanceId :: prcInstId	
      String processId = WorkflowProcessIdGenerator.getInstance().getProcessId(prcInstId);
      String instanceId = WorkflowProcessIdGenerator.getInstance().getInstanceId(prcInstId);
      BaseLogger.log("3",null,null,"updateWFPrcData :: processId =[" +processId+ "], instanceId =[" +instanceId+"]");
			
      //Get Records from Headers
      DBAccessEJB dbAccessEJB = new DBAccessEJB();			
      // The size of this form-detail list is passed below as the form count for
      // getXMLFromDBForEdit.
      objFormsDetailList = dbAccessEJB.getObjFormsDetailList(objName);
      dbAccessEJB = null;

      MasterDataStatefulEJB masterdatastatefulEJB = new MasterDataStatefulEJB();			
      // The header primary-key types are passed as a colon-terminated list built by
      // getHeaderPKFieldTypes, for example "String:Number:".
      String transDomString = masterdatastatefulEJB.getXMLFromDBForEdit(objName, "2", objFormsDetailList.size() ,refId, getHeaderPKFieldTypes(objName), null,null,refSer,"");      
      Document dataDom =  genericUtility.parseString(transDomString);
      // If parsing yields no document, docElement stays null and is still handed to serializeDom.
      if (dataDom != null)
      {
        docElement =  dataDom.getDocumentElement();			
      }
      xmlData = genericUtility.serializeDom(docElement);			
      query = "UPDATE WF_PRC_DATA SET ARGUMENT_VALUE_XML = XMLType(?)  WHERE PROCESS_ID = ? AND INSTANCE_ID = ? AND ARGUMENT_ID = ?";
			
      // The bind lists run in parallel: entry n of the types list decides how entry n of the
      // values list is bound. The values fill placeholders 2 to 4, because placeholder 1 is the
      // XML CLOB.
      bindVarValues.clear();
      bindVarValues.add(processId.trim());
      bindVarValues.add(instanceId.trim());
      bindVarValues.add("$XML_DATA_ALL");
			
      bindVarTypes.clear();
      bindVarTypes.add("String");
      bindVarTypes.add("String");
      bindVarTypes.add("String");

      boolean updateStatus = updateXMLTypeStr(conn, query, xmlData, bindVarValues, bindVarTypes);	
      // Commit comes after the update succeeds; an exception skips it and goes straight to the
      // close in finally.
      conn.commit();
      masterdatastatefulEJB =  null;
      BaseLogger.log("3",null,null,"@@@@ updateCnt in updateXMLType :: => ["+updateStatus+"]");
    }
    catch(Exception e)
    {
      // Every checked or runtime failure above, including a null processId or instanceId at trim,
      // is rethrown wrapped in ITMException.
      throw new ITMException(e);
    }
    finally
    {
      try
      {
        if (pStmt != null)
        {
          pStmt.close();
          pStmt = null;
        }
        if (conn != null)
        {
          conn.close();
          conn = null;
        }
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
    return returnStr;
  }
  
  /**
   * Records a trail of the instance's current data against activityId, then overwrites the
   * "$XML_DATA_ALL" XML with resultXmlStr. A null conn makes the method open, commit and close a
   * workflow-database connection itself.
   */
  public String updateWFPrcData(String processId,String instanceId, String activityId, String seqId, String resultXmlStr, Connection conn) throws ITMException
  {    
    String query = null;
    String returnStr = "";
    PreparedStatement pStmt = null;
    ArrayList<String> bindVarValues = new ArrayList<>();
    ArrayList<String> bindVarTypes = new ArrayList<>();
    boolean isLocalConn = false;
    try
    {
      BaseLogger.log("3",null,null,"overloaded updateWFPrcData :: \nprocessId =[" +processId+ "], \ninstanceId =[" +instanceId+"], \nactivityId =[" +activityId+"], \nseqId =[" +seqId+"], \nresultXmlStr =[" +resultXmlStr+"]");		
      if(conn == null) {
        conn = getConnection();
        isLocalConn = true;
      }
      //Store the current process data in wf_prc_data_trail against the activity
      String statusStr = createWfPrcDataTrail(processId, Integer.parseInt(instanceId), activityId, resultXmlStr, conn);		  
			
      query = "UPDATE WF_PRC_DATA SET ARGUMENT_VALUE_XML = XMLType(?)  WHERE PROCESS_ID = ? AND INSTANCE_ID = ? AND ARGUMENT_ID = ?";
			
      bindVarValues.clear();
      bindVarValues.add(processId.trim());
      bindVarValues.add(instanceId.trim());
      bindVarValues.add("$XML_DATA_ALL");
			
      bindVarTypes.clear();
      bindVarTypes.add("String");
      bindVarTypes.add("String");
      bindVarTypes.add("String");
			
      // updateStatus is false when no WF_PRC_DATA row matches; that case is only logged and raises
      // no error.
      boolean updateStatus = updateXMLTypeStr(conn, query, resultXmlStr, bindVarValues, bindVarTypes);	
      BaseLogger.log("3",null,null,"@@@@ updateStatus in updateXMLType :: => ["+updateStatus+"]");
      if(isLocalConn) {
        conn.commit();
      }
    }
    catch(Exception e)
    {
      throw new ITMException(e);
    }
    finally
    {
      try
      {
        if (pStmt != null)
        {
          pStmt.close();
          pStmt = null;
        }
        // The connection is committed, once the trail and the update have succeeded, and closed
        // only when this method opened it. A caller's connection is left open and uncommitted, so
        // the caller decides on commit or rollback.
        if(isLocalConn) {
          conn.close();
          conn = null;
        }
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
    return returnStr;
  }
	
  /**
   * Treats null and the text "null" in any case as empty, and trims everything else. For example,
   * null gives "", and " Abc " gives "Abc". "  NULL " is not equal to "null" before trimming, so
   * it comes back as "NULL".
   */
  public String checkNull(String input)
  {
    if (input == null || "null".equalsIgnoreCase(input))
    {
      input = "";
    }
    return input.trim();
  }
  
  /**
   * Joins the header form's primary-key data types, each followed by ":". ["String","Number"]
   * becomes "String:Number:", and an empty key list gives "".
   */
  private String getHeaderPKFieldTypes(String objName) throws Exception {		
    DWObject dwObj = getDWObject(objName, 1);
    ArrayList primaryKeyDataTypeList = dwObj.getPrimaryKeyDataTypeList();
    StringBuffer headerPKFieldDataTypesBuff = new StringBuffer();	
    for(int i = 0; i < primaryKeyDataTypeList.size(); i++){		
      headerPKFieldDataTypesBuff.append((String)primaryKeyDataTypeList.get(i)).append(":");
    }
    return headerPKFieldDataTypesBuff.toString();
  }  
	
  private DWObject getDWObject(String objName, int formNo) throws ITMException {
    DWObject dwObject = null;			
    try {			
      // The metadata name is the object name, then "2", then the form number. objName "order" with
      // formNo 1 looks up "order21".
      String metaDataFileName = objName + "2" + formNo;
      DWFactory dws = new DWFactory();     
      dwObject = dws.getDataWindow(metaDataFileName);			
    }catch(Exception e) {			
      WorkflowLogger.info("Exception :UpdateWFDataUtility :getDWObject :"+e);
      throw new ITMException(e);
    }
    return dwObject;
  }  
	
  /**
   * The query's first placeholder must take the XML text. The following placeholders are bound
   * from the value lists in order, starting at 2. A type containing "String" uses setString;
   * otherwise a type containing "Int" uses setInt after Integer.parseInt. Any other type leaves
   * its placeholder unbound.
   */
  private boolean updateXMLTypeStr(Connection con,String query,String dataStr,ArrayList bindVarValues,ArrayList bindVarTypes) throws ITMException
  {
    WorkflowLogger.info("updateXMLTypeStr :: query ["+ query+"]");
    WorkflowLogger.info("updateXMLTypeStr :: bindVarTypes ["+bindVarTypes+"]");
    WorkflowLogger.info("updateXMLTypeStr :: bindVarValues ["+bindVarValues+"]");
    boolean updStatus = false;
    PreparedStatement pStmt = null;
    try
    {
      E12GenericUtility genericUtility = new E12GenericUtility();
      dataStr = genericUtility.remAllXmlDec(dataStr);
      // Drops anything after the first closing root tag, keeping the tag itself. "</DocumentRoot>"
      // is 15 characters and "</Root>" is 7, hence the offsets. For example, "<Root>a</Root>xyz"
      // becomes "<Root>a</Root>". "</DocumentRoot>" is checked first, and text with neither tag is
      // kept whole.
      if(dataStr!= null && dataStr.length() > 0 &&dataStr.indexOf("</DocumentRoot>") != -1){
        dataStr = dataStr.substring(0 , dataStr.indexOf("</DocumentRoot>")+15);
      } else if(dataStr!= null && dataStr.length() > 0 &&dataStr.indexOf("</Root>") != -1){
        dataStr = dataStr.substring(0 , dataStr.indexOf("</Root>")+7);
      }

      pStmt = con.prepareStatement(query);      	 
      // The temporary CLOB is created on the connection returned by the metadata. It is filled
      // from offset 1, the first character in LOB positions.
      CLOB dataStrXml = CLOB.createTemporary(con.getMetaData().getConnection(),true,10);
      dataStrXml.putString(1,dataStr);
      pStmt.setClob(1, dataStrXml);

      for(int ctr=0; ctr < bindVarValues.size();ctr++)
      {
        if(((String)bindVarTypes.get(ctr)).indexOf("String") != -1)
        {
          pStmt.setString(ctr+2,(String)bindVarValues.get(ctr));
        }
        else if(((String)bindVarTypes.get(ctr)).indexOf("Int") != -1)
        {
          pStmt.setInt(ctr+2,Integer.parseInt((String)bindVarValues.get(ctr)));
        }
      }
      int updateCnt = pStmt.executeUpdate();
      // The temporary CLOB is freed once the update has run; the statement is closed here and
      // again guarded in finally.
      dataStrXml.free();
      BaseLogger.log("3",null,null,"@@@@ updateXMLTypeStr :: updateCnt in updateXMLType =["+updateCnt+"]");
      // True only when at least one row was updated; zero matching rows gives false without an
      // exception.
      if(updateCnt > 0)
      {
        updStatus = true;
      }
      pStmt.close();
      pStmt = null;

    }
    catch(Exception e)
    {
      throw new ITMException(e);
    }
    finally
    {
      try
      {
        if (pStmt != null)
        {
          pStmt.close();
          pStmt = null;
        }
      }
      catch(Exception e)
      {
        System.err.println("Exception :UpdateWFDataUtility :updateXMLType :==>finally\n" + e.getMessage());
        throw new ITMException(e);
      }
    }
    return updStatus;
  }	  

  /**
   * Opens a connection to the database named by CommonConstants.WRKFLW_DB. The caller owns it and
   * must commit and close it.
   */
  private Connection getConnection() throws BaseException
  {	  
    WorkflowLogger.info("UpdateWFDataUtility.getConnection..........");  
    Connection con = null;		
    try{				
      ConnDriver connDriver = new ConnDriver();
      con = connDriver.getConnectDB(CommonConstants.WRKFLW_DB);				
    } catch(Exception e){		
      throw new ITMException(e);
    }
    return con;
  }

  //Copies the current WF_PRC_DATA rows of the instance into WF_PRC_DATA_TRAIL against the activity
  public String createWfPrcDataTrail(String processId, int instanceId, String activityId,String processInputParamXML,Connection conn) throws BaseException
  {
    // The returned status is "true" when at least one row was copied and "false" otherwise,
    // including when no tran id could be generated.
    WorkflowLogger.info("createWfPrcDataTrail..............");
    System.out.println("createWfPrcDataTrail..............");
    String statusString = "";      
    E12GenericUtility genericUtility = new E12GenericUtility();
    int rowsInserted = 0;
    try{            
      String tranId = generateTransSeqId(conn);
      System.out.println("createWfPrcDataTrail..tranId =[" +tranId+ "]");
      // An empty tran id skips the insert entirely, so rowsInserted stays 0.
      if(tranId != null && !tranId.isEmpty())
      {                  
        // A single INSERT ... SELECT copies every argument row of the instance. All copied rows
        // share the same TRAN_ID and ACTIVITY_ID, while the other columns are taken unchanged from
        // WF_PRC_DATA. processInputParamXML is not written by this statement.
        String wfPrcSql  = "INSERT INTO WF_PRC_DATA_TRAIL (TRAN_ID,PROCESS_ID,INSTANCE_ID,ACTIVITY_ID,ARGUMENT_ID,ARGUMENT_VALUE,"
            + "ARGUMENT_VALUE_XML,REF_SER,REF_ID) SELECT ?,PROCESS_ID,INSTANCE_ID,?,ARGUMENT_ID,ARGUMENT_VALUE,ARGUMENT_VALUE_XML,REF_SER,REF_ID FROM "
            + "WF_PRC_DATA WHERE PROCESS_ID = ? AND INSTANCE_ID = ? " ;           

        try (PreparedStatement pstmt = conn.prepareStatement(wfPrcSql)) {
          pstmt.setString(1,tranId );
          pstmt.setString(2,activityId);
          pstmt.setString(3,processId);
          pstmt.setInt(4, instanceId);
          rowsInserted = pstmt.executeUpdate();              
          WorkflowLogger.info("Rows inserted: =[" +rowsInserted+ "] ");
        } catch (Exception e) {
          throw new ITMException(e);
        }
      }
      statusString = rowsInserted > 0 ? "true" : "false" ;          
    }catch(Exception e){		
      throw new ITMException(e);
    }
    return statusString;
  }  
  
  /**
   * Writes the string to a file named with a Math.random() suffix under the log folder, then
   * parses that file into a DOM. For example, the file could be workflwParseFile0.4187.xml. Any
   * failure is rethrown as BaseException.
   */
  private Document parsingFile(String writeFileString) throws BaseException
  {
    BufferedWriter parseFileWriter = null;
    Document dom = null;
    E12GenericUtility genericUtility = null;
    try
    {
      genericUtility = new E12GenericUtility();
      double randomNo = Math.random();
      if(!(new File(CommonConstants.JBOSSHOME + File.separator + "log" + File.separator + "workflwParseFile" + randomNo + ".xml").exists()))
      {
        new File(CommonConstants.JBOSSHOME + File.separator + "log" + File.separator + "workflwParseFile" + randomNo + ".xml").createNewFile();
      } 
      String parseFileName =  CommonConstants.JBOSSHOME + File.separator + "log" + File.separator + "workflwParseFile" + randomNo + ".xml";
      WorkflowLogger.info("writeParsingFile:parseFileName["+parseFileName +"]");
      // FileWriter truncates or creates the file, so the content is exactly writeFileString.
      parseFileWriter = new BufferedWriter(new FileWriter(parseFileName));
      parseFileWriter.write(writeFileString);
      parseFileWriter.flush();
      parseFileWriter.close();
      parseFileWriter = null;
      dom = genericUtility.parseFile(parseFileName);
    }catch(Exception e)
    {
      dom = null;
      throw new BaseException(e);
    }
    finally
    {
      try{
        if(parseFileWriter != null)
        {
          parseFileWriter.flush();
          parseFileWriter.close();
          parseFileWriter = null;
        }
      }catch(Exception e)
      {
        e.printStackTrace();
        parseFileWriter = null;
      }
    }
    return dom;
  }

  /**
   * Takes the next value of WF_PRC_DATA_TRAIL_SEQ and left-pads it with zeros to 12 digits, for
   * example 57 becomes "000000000057". Values outside the int range fail in Integer.parseInt and
   * are rethrown as ITMException.
   */
  private String generateTransSeqId(Connection conn) throws Exception
  {
    String tranId = "";
    E12GenericUtility genericUtility = new E12GenericUtility();   
    try {
      tranId = genericUtility.getSeqNextVal(conn,"WF_PRC_DATA_TRAIL_SEQ")+"";      
      if(!tranId.isEmpty()){
        tranId = String.format("%012d", Integer.parseInt(tranId));
      }
    } catch (Exception e) {
      throw new ITMException(e);
    }    
    return tranId;
  }
  
  /**
   * Runs a query whose first column is a BLOB, then writes the trimmed text's bytes into that BLOB
   * through its output stream. Only the first row is written. Binding starts at placeholder 1
   * here, unlike updateXMLTypeStr. The result is true only when the query returned a row.
   */
  private boolean updateBlob(Connection con,String query,String dataStr,ArrayList bindVarValues,ArrayList bindVarTypes) throws BaseException
  {
    WorkflowLogger.info("query ["+ query+"]");
    WorkflowLogger.info("bindVarTypes ["+bindVarTypes+"]");
    WorkflowLogger.info("bindVarValues ["+bindVarValues+"]");
    boolean updStatus = false;
    PreparedStatement pStmt = null;
    try
    {
      pStmt = con.prepareStatement(query);
      for(int ctr=0; ctr < bindVarValues.size();ctr++)
      {
        if(((String)bindVarTypes.get(ctr)).indexOf("String") != -1)
        {
          pStmt.setString(ctr+1,(String)bindVarValues.get(ctr));
        }
        else if(((String)bindVarTypes.get(ctr)).indexOf("Int") != -1)
        {
          pStmt.setInt(ctr+1,Integer.parseInt((String)bindVarValues.get(ctr)));
        }
      }
      ResultSet rs = pStmt.executeQuery();
      if(rs.next())
      {
        BLOB mapBlob = (BLOB)rs.getBlob(1);
        OutputStream blobOutputStream = mapBlob.getBinaryOutputStream();

        byte[] dataByteArray = null;

        E12GenericUtility genericUtility = new E12GenericUtility();
        dataStr = genericUtility.remAllXmlDec(dataStr);
        // Same closing-tag cut as in updateXMLTypeStr. getBytes() encodes with the platform
        // default charset, so the stored bytes depend on the server's settings.
        if(dataStr!= null && dataStr.length() > 0 &&dataStr.indexOf("</DocumentRoot>") != -1){
          dataStr = dataStr.substring(0 , dataStr.indexOf("</DocumentRoot>")+15);
          dataByteArray = dataStr.getBytes();
        } else if(dataStr!= null && dataStr.length() > 0 &&dataStr.indexOf("</Root>") != -1){
          dataStr = dataStr.substring(0 , dataStr.indexOf("</Root>")+7);
          dataByteArray = dataStr.getBytes();
        } else{
          dataByteArray = dataStr.getBytes();
        }
        WorkflowLogger.info("blobOutputStream :["+blobOutputStream+"]");
        WorkflowLogger.info("dataByteArray :["+dataByteArray+"]");	  	 			
        blobOutputStream.write(dataByteArray);
        // Closing the stream completes the write into the BLOB; updStatus is set only after that
        // close succeeds.
        blobOutputStream.close();
        updStatus = true;
      }
      rs.close();
      rs = null;
      pStmt.close();
      pStmt = null;

    }
    catch(Exception e)
    {
      throw new BaseException(e);
    }
    finally
    {
      try
      {
        if(pStmt!= null)
        {
          pStmt.close();
          pStmt = null;
        }
      }
      catch(Exception e)
      {
        System.err.println("Exception :WorkflowProcessDataManger :updateBlob :==>finally\n" + e.getMessage());
        throw new BaseException(e);
      }
    }
    return updStatus;
  }
}
