/*
 * Exposes a POST endpoint that reads the OBJ_NAME, REF_ID and REF_SER form fields and the TOKEN_ID
 * header, hands them to E12InvokeWorkServiceUtility.service, logs the string it returns and sends
 * that string back with HTTP 200.
 */
package ibase.webService;

import ibase.utility.BaseException;
import ibase.utility.BaseLogger;
import ibase.webitm.utility.E12InvokeWorkServiceUtility;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.json.JSONObject;

/**
 * The method path is appended to this one, giving /E12InvokeWorkService/invokeWorkflowService
 * under the application root.
 */
@Path("/E12InvokeWorkService")
public class E12InvokeWorkService extends RestAPIService {

	
	/**
	 * Only form-urlencoded bodies are accepted; a missing form field or header arrives as null and
	 * is passed on unchanged.
	 */
	@POST
	@Path("/invokeWorkflowService")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public Response invokeWorkflowServicePOST(@FormParam("OBJ_NAME") String objName, @FormParam("REF_ID") String refId,
			@FormParam("REF_SER") String refSer, 
			@HeaderParam("TOKEN_ID") String tokenIDfromHeader,
			@Context HttpServletRequest request) throws BaseException, Exception {
		BaseLogger.log("3", null, null, "invokeWorkflowServicePOST API Called  ");
		request.getServletContext();
		
		
		String response = "";
		E12InvokeWorkServiceUtility e12Invokeworkserviceutility = new E12InvokeWorkServiceUtility();
		// Any exception from the utility propagates out of this method uncaught.
		response = e12Invokeworkserviceutility.service(objName, refId, refSer, tokenIDfromHeader);
		
		JSONObject jsonResponse = new JSONObject();
		jsonResponse.put("Status", "Success");
		jsonResponse.put("response", response);
		BaseLogger.log("3", null, null, "E12InvokeWorkServiceUtility Response [" +response + "]");
		// The body is the utility's string exactly as returned, with status 200 whatever it
		// contains.
		return Response.status(Status.OK).entity(response).build();
	}
	
}
