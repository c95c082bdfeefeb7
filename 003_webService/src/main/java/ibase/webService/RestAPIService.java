package ibase.webService;

/** The base class of the application's REST resources. */
public class RestAPIService {
}
