/*
 * Copies every file from a bulk-upload folder into a processing folder and registers each file
 * with a usable name as a legal document against a loan. callDocUploadInBulk reads both folder
 * paths from parameter_mst and copies each file. For each file that passes isFileNamedvalid, it
 * looks up the loan by the first 20 characters of the name and queues an insert into
 * CR_UPLOADED_DOCUMENTS, unless an LGL row with that file name already exists. All queued inserts
 * go to sqlInsUpdDeletePrepStmt in one call, and the source files are deleted through DeleteFiles
 * only when that call returns true and no copy failed. DeleteFileFolder and its helper delete
 * remove a whole tree but are not used by the action method.
 */
package com.drarilor.engn.servlets;

import com.cm.dao.UploadDocumentDAO;
import com.connect.CommonFunction;
import com.connect.ConnectionDAO;
import com.connect.DaoImplInstanceFactory;
import com.connect.PrepStmtObject;
import com.login.roleManager.UserObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

/**
 * A Struts DispatchAction, so the request parameter named in the action mapping chooses which
 * public action method runs.
 */
public class DocumentUploadBulkProcessAction extends DispatchAction{
	
	private static final Logger logger = Logger.getLogger(DocumentUploadBulkProcessAction.class.getName());
	static ResourceBundle	resource	= ResourceBundle.getBundle("com.yourcompany.struts.utill.....");
	
    List<String> fileList = new ArrayList<String>();
    List<String> filesListInDir = null;
    
    /**
     * Both formats are read when the action instance is created, so a missing bundle key makes
     * creation fail with MissingResourceException.
     */
    String dateFormat = resource.getString("lbl.dateInDao");
    String dateFormatWithTime = resource.getString("lbl.dateWithTimeInDaoYear");
    
	
    /**
     * Returns null, so Struts forwards nowhere and the response is left as the method found it.
     */
    public ActionForward callDocUploadInBulk(ActionMapping mapping, ActionForm Form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		logger.info("the method is in callDocUploadInBulk called..... ");
		HttpSession session = request.getSession();
		boolean flag = false;
		UserObject userobj = (UserObject) session.getAttribute("userobject");
		String bDate="";
		if (userobj != null) {
			userobj.getUserId();
			bDate = userobj.getBusinessdate();
		}
		UploadDocumentDAO dao = (UploadDocumentDAO) DaoImplInstanceFactory.getDaoImplInstance("UPLOADDOCD");
		logger.info("Implementation class: " + dao.getClass());
		StringBuilder mainString = new StringBuilder("");
		List<Object> connList = new ArrayList<Object>();
		StringBuilder pathquery = new StringBuilder();
		StringBuilder pathquery1 = new StringBuilder();
		// Every row is stamped with this fixed maker id in UPLOADED_BY, not with the session user.
		String makerId = "ADMIN";
		String UPLOAD_PATH = "";
		String UPLOAD_PROCESS_PATH = "";
		String status=null;
		boolean HStatus=false;
		boolean copyFailed=false;
		// The duplicate check in the loop hardcodes 'LGL' in its SQL, so changing this value means
		// changing that query as well.
		String txntype = "LGL";
		String DocDesc = "Document Upload By Legal";
		
		 String pdateFormat = "%Y-%m-%d";
		 
		try{
			
			pathquery.append(" select PARAMETER_VALUE from parameter_mst where PARAMETER_KEY = 'BULK_DOC_UPLOAD' ");	
			UPLOAD_PATH = ConnectionDAO.singleReturn(pathquery.toString());

			pathquery1.append(" select PARAMETER_VALUE from parameter_mst where PARAMETER_KEY = 'BULK_DOC_UPLOAD_PROCESS' ");	
			UPLOAD_PROCESS_PATH = ConnectionDAO.singleReturn(pathquery1.toString());
						
			String businessDate = " SELECT PARAMETER_VALUE FROM PARAMETER_MST WHERE PARAMETER_KEY = 'BUSINESS_DATE' ";
			businessDate = ConnectionDAO.singleReturn(businessDate);
			// A configured "/data/in" becomes "/data/in//" for the directory check, which
			// java.io.File normalizes back to "/data/in".
			String path = UPLOAD_PATH+"/";
			
			
			logger.info("final path="+path);
			File directory = new File(path+"/");
			boolean isDirectory = directory.isDirectory();
			if(isDirectory)
			{
				try
				{
					File listfiles = new File(path);
					File[] files = listfiles.listFiles();
					if(files.length>0)
					{
						ArrayList<PrepStmtObject> qryList = new ArrayList<PrepStmtObject>();
						for (int i = 0; i < files.length; i++) 
						{							
							String filename = files[i].getName();
							String filewithpath1 = files[i].getCanonicalPath();
								File outputfile = new File(filewithpath1);							
								File destDir1 = new File(UPLOAD_PROCESS_PATH);
								
								try
								{
								    if(outputfile.exists())
								    {
								      // Runs for every existing entry before name validation, so
								      // files with invalid names are copied too; the third
								      // argument keeps the file's modification date.
								      FileUtils.copyFileToDirectory(outputfile, destDir1, true);									   
								    	
								    }									   

								}catch(Exception e)
								{
									e.printStackTrace();
									// The flag is never reset inside the loop, so one failed copy
									// stops the source folder from being cleared even if every
									// insert succeeds; the remaining files are still processed.
									copyFailed = true;
								}
							
							boolean isValid = isFileNamedvalid(filename);
							logger.info("isValid value... :: "+isValid);
							
							if(isValid)
							{
								logger.info(" inside the if block :: ");
								
								// The loan number is the first 20 characters of the name, e.g.
								// "ABCDEFGHIJKLMNOPQRST_deed.pdf" gives "ABCDEFGHIJKLMNOPQRST";
								// isFileNamedvalid has already ensured the name is that long.
								String loan_no = filename.substring(0,20);
								String getloanId = " SELECT loan_id FROM cr_loan_dtl WHERE loan_no ='"+loan_no+"' ";
								String LOANID = ConnectionDAO.singleReturn(getloanId);
								logger.info("LOANID : "+LOANID);
									
								File Path = files[i];
								String filewithpath =  files[i].getCanonicalPath();
								// Only committed rows are counted, so the inserts queued in
								// qryList are not seen here; a directory cannot hold two entries
								// with the same name, so one pass creates no duplicates of its
								// own.
								String fcount = "select count(*) from CR_UPLOADED_DOCUMENTS where FILE_NAME='"+filename+"' and txn_type='LGL' ";
		                            String filecount = ConnectionDAO.singleReturn(fcount);
		                            if(filecount.equalsIgnoreCase("0"))
		                            {
											PrepStmtObject insertPrepStmtObject = new PrepStmtObject();
											StringBuffer bufInsSql = new StringBuffer();
											// Ten columns but nine placeholders, because
											// UPLOADED_DATE takes now(); the add calls below must
											// follow this column order exactly.
											bufInsSql.append("insert into CR_UPLOADED_DOCUMENTS(TXN_TYPE,TXN_ID,DOCUMENT_DESC,FILE_NAME"
													+ ",DOCUMENT_PATH,DOCUMENT_TYPE,DOCUMENT_STATUS,UPLOADED_DATE,REC_STATUS,UPLOADED_BY)");
												
											bufInsSql.append(" values ( ");
											bufInsSql.append(" ?,");   //txn_type
											bufInsSql.append(" ?,");   //txn_id
											bufInsSql.append(" ?,");   //document desc
											bufInsSql.append(" ?,");   //filename
											bufInsSql.append(" ?,");   //filepath
											bufInsSql.append(" ?,");   //document_type
											bufInsSql.append(" ?,");   //document_status
											bufInsSql.append(" now(), ");  //uploaded date now()
											bufInsSql.append(" ?, ");    //Authorize status
											bufInsSql.append(" ? ");   //created by
                                            bufInsSql.append(" )");		
			
											if (CommonFunction.checkNull(txntype).trim().equalsIgnoreCase(""))
												insertPrepStmtObject.addNull(); 
											else
												insertPrepStmtObject.addString(txntype);
											
											// If checkNull yields a blank for LOANID, TXN_ID is
											// bound as NULL and the document is still recorded,
											// with no loan.
											if (CommonFunction.checkNull(LOANID).trim().equalsIgnoreCase(""))
												insertPrepStmtObject.addNull(); 
											else
												insertPrepStmtObject.addString(LOANID); 
									
											if (CommonFunction.checkNull(DocDesc).trim().equalsIgnoreCase(""))
												insertPrepStmtObject.addNull(); 
											else
												insertPrepStmtObject.addString(DocDesc); 
										
											if (CommonFunction.checkNull(filename).trim().equalsIgnoreCase(""))
												insertPrepStmtObject.addNull(); 
											else
												insertPrepStmtObject.addString(filename);
																					
											// DOCUMENT_PATH records the processing folder, because
											// the copy there is the one that remains once the
											// source files are deleted.
											if (CommonFunction.checkNull(UPLOAD_PROCESS_PATH).trim().equalsIgnoreCase(""))
												insertPrepStmtObject.addNull(); 
											else
												insertPrepStmtObject.addString(UPLOAD_PROCESS_PATH);
									
											// Binds DOCUMENT_TYPE, DOCUMENT_STATUS and REC_STATUS,
											// in the column order of the insert.
											insertPrepStmtObject.addString("LEGAL"); 
											insertPrepStmtObject.addString("A");
											insertPrepStmtObject.addString("A");
									
											if (CommonFunction.checkNull(makerId).trim().equalsIgnoreCase(""))
												insertPrepStmtObject.addNull(); 
											else
												insertPrepStmtObject.addString(makerId);
												
											insertPrepStmtObject
													.setSql(bufInsSql.toString());
											logger.info("IN saveNewInstallPlan() insert query1 ### "
													+ insertPrepStmtObject
															.printQuery());
											qryList.add(insertPrepStmtObject);
											
											bufInsSql = null;
											insertPrepStmtObject = null;
							              	}
						              	else
										{
						              		logger.info("This file "+filename+" is already uploaded.");
										}
								
							}
                
						}
	             	// Runs once after the loop with every queued insert; its result alone,
	             	// together with copyFailed, decides whether the source files are deleted.
	             	HStatus = ConnectionDAO.sqlInsUpdDeletePrepStmt(qryList);
	             	logger.info("insert status: "+HStatus);	
						
					}
					else{
						// With an empty folder HStatus stays false, so nothing is deleted.
						logger.info("This file not found on location.");
					}
						
					
					
				}catch (Exception e) {
					e.printStackTrace();
					// Rethrown here and again by the outer catch, so the exception reaches Struts
					// and the deletion step is skipped.
					throw e;
				}
				finally{
					logger.info("Clear block: "+path);
				}
			}else {
				// HStatus stays false on this branch as well, so the deletion step is skipped.
				logger.info("Directory does not exiss: "+path);
			}
			
		
			
			// The uploaded files are removed only once all of them are copied and registered.
			if(HStatus && !copyFailed)
				DeleteFiles(path);
			
			
			 pathquery = null;
			 pathquery1 = null;
		
		}catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		
		
		return null;
		
		
	}
   
    /**
     * A name is valid only if it has no single quote and is at least 20 characters long, extension
     * included: "A'..." fails, and a 19-character name fails.
     */
    public boolean isFileNamedvalid(String filename)
	{
		logger.info(" isFileNamedvalid Method called--> ");
		logger.info(" filename :--> "+filename);
		boolean valid = true;
		if(!filename.contains("'"))
		{
			if(filename.length() >= 20)
			{
				valid = true;	
			}	
			else{ valid = false; }	
					
		}
		else{ valid = false;}
		return valid;
	}
	
	/**
	 * Deletes the path and everything below it by calling delete repeatedly while a pass still
	 * removes something and the root still exists. A last pass over direct children then removes
	 * any that remain; it is skipped when listFiles returns null because the root is gone.
	 */
	public static void DeleteFileFolder(String path)
    {
        File file = new File(path);
        if(file.exists())
        {
            boolean deleted;
            do{
                deleted = delete(file);
            }while(deleted && file.exists());

            try
            {
                File[] listFiles = file.listFiles();
                logger.info("listFiles" + listFiles);

                if (listFiles != null)
                for (File fileDelete : listFiles)
                {
                    System.out.println("Deleting " + fileDelete.getName());
                    fileDelete.delete();
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        } else
        {
            System.out.println("File or Folder not found : " + path);
        }
    }

    // True when this pass deleted something below or at file.
    private static boolean delete(File file){
        boolean deleted = false;
        if(file.isDirectory()){
            String fileList[] = file.list();
            // A non-empty directory is only emptied in this pass and removed in a later one, so a
            // tree of depth d needs d passes: for dir/a/x.txt, pass one deletes x.txt, pass two
            // deletes a, and pass three deletes dir.
            if(fileList.length == 0){                
                System.out.println("Deleting Directory : " + file.getPath());
                deleted = file.delete();
            } else
            {
                int size = fileList.length;
                for(int i = 0; i < size; i++)
                {
                    String fileName = fileList[i];
                    System.out.println("File path : " + file.getPath() + " and name :" + fileName);
                    String fullPath = file.getPath() + "/" + fileName;
                    File fileOrFolder = new File(fullPath);
                    // The OR keeps the result true if any child was deleted, which keeps the
                    // caller's loop going for another pass.
                    deleted |= delete(fileOrFolder);
                }

            }
        } else
        {
            System.out.println("Deleting file : " + file.getPath());
            deleted = file.delete();
        }
        return deleted;
    }
    
    
	
	/**
	 * Removes only the regular files directly inside path; subdirectories and their contents are
	 * left in place and reported through the "cant delete" log line.
	 */
	public static void DeleteFiles(String path)
	{
		File file = new File(path);
		if(file.exists())
		{
					
			try
			{
				if (file.exists())
				{
					
					File files[] = file.listFiles();
					if(files != null)
					{				
						
				
				for(File f: files){
			          if (f.isFile() && f.exists()) {
			           f.delete();
			           logger.info("successfully deleted");
			         }
			         else
			         {
			        	 logger.info("cant delete a file due to open or error");
			         }
				  }	
			        
			}	
				}	
			}
			
	
			
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}else
		{
			System.out.println("File or Folder not found : " + path);
		}
		
	}
	
	
}
