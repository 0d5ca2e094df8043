package oracle.xclient.connector;

/*
 * Result of a submit operation.
 */

 
public class PostResult {
    /** Codes for failures
     */
    public static final int UNSET = 0;
    public static final int NOT_ONLINE = 1;
    public static final int SKIP_SUBMITTED_POST = 2;
    public static final int EMPTY_INSTANCE_DATA = 3;
    public static final int CONSTRUCT_POSTINFO_FAILTURE = 4;
    public static final int TRANSPORT_SUBMIT_FAILURE = 5;
    public static final int PERSISTENT_RETRIEVE_FAILURE = 6;

    public String fileurl;      /* url for retrieving file submit result from in case of persistent retrieve */
    public boolean success;     /* submit success or not */
    public int failureCode;     /* code for failure */
    public int httpCode;        /* httpcode upon fail content */
}
