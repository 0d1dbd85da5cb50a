package oracle.cluster.mgmtcommon;

import java.util.Date;
import java.util.Locale;

import oracle.ops.mgmt.nls.MessageBundle;
import oracle.ops.mgmt.nls.MessageBundleList;

/**
 * MgmtDBException defines the exception class of ManagementServer.
 *
 */

public class MgmtDBException extends Exception
{
    private static final long serialVersionUID = 1L;
    protected Object[] m_Args = null; // array of replacement parameters
    protected String[] m_Msgs = null; // array of optional recommendations
    protected String m_Key = null; // message retrieval key
    protected String m_ErrorCode = null; // error code for this message
    protected MessageBundleList.FacilityList m_Facility = null; // facility list for key
    protected Date m_timestamp; // timestamp when exception is created


    /**
     * Constructs an exception carrying only its creation time.
     */
    protected MgmtDBException()
    {
        // No key is set, so getLocalizedMessage(Locale) and getErrorCode() both return null for
        // this exception.
        m_timestamp = new Date();

    }

    /**
     * Construct an ManagementServerException 
     *
     * @param key          Key for retrieving message from message bundle
     */
    @SuppressWarnings("deprecation")
    public MgmtDBException(String key  // Key for retrieving message from message bundle
           )
    {
        // The facility comes from MgmtDBModule through getFacility().
        this(key,getFacility());
    }

    /**
     * Construct an ManagementServerException 
     *
     * @param key          Key for retrieving message from message bundle
     * @param facility     Facility code name
     */
    public MgmtDBException(String key  // Key for retrieving message from message bundle
                    ,oracle.ops.mgmt.nls.MessageBundleList.FacilityList facility)
    {
        // The message is resolved once, here, in the default locale. A null key fails in
        // getErrorCode.
        super(MessageBundle.getMessageBundle(facility).getMessage(key, true));
        m_ErrorCode = getErrorCode(key);
        m_Facility = facility;
        m_Key = key;
        m_timestamp = new Date();    // Get Time of failure
    }

    /**
     * Constructs an ManagementServerException
     *
     * @param key  Key for retrieving message from message bundle
     * @param args array of replacement parameters
     */

    @SuppressWarnings("deprecation")
    public MgmtDBException(String key, Object[] args)
    {
        // Keeping the args lets getLocalizedMessage format the same message again in another
        // locale.
        super(MessageBundle.getMessageBundle(getFacility()).getMessage(key, true, args));
        m_Args = args;
        m_ErrorCode = getErrorCode(key);
        m_Facility = getFacility();
        m_Key = key;
        m_timestamp = new Date();
    }
    /**
     * Constructs an ManagementServerException
     * @param key    Key for retrieving message from message bundle
     * @param arg    item to be substituted into message
     */

    @SuppressWarnings("deprecation")
    public MgmtDBException(String key, Object arg)
    {
        this(key,arg,getFacility());
    }

    /**
     * Constructs an ManagementServerException
     * @param key    Key for retrieving message from message bundle
     * @param arg    item to be substituted into message
     * @param facility  Facility for message Bundle class
     */

    public MgmtDBException(String key, Object arg, oracle.ops.mgmt.nls.MessageBundleList.FacilityList facility)
    {
        // The single arg is wrapped in a one-element array, so getLocalizedMessage treats it like
        // any args array.
        super(MessageBundle.getMessageBundle(facility).getMessage(key, true, new Object[] {arg}));
        m_Args = new Object[] {arg};
        m_ErrorCode = getErrorCode(key);
        m_Facility = facility;
        m_Key = key;
        m_timestamp = new Date();
    }

    /**
     * Constructs an ManagementServerException
     * @param key     Key for retrieving message from message bundle
     * @param causedBy  Exception which cause this one to be thrown
     */

    @SuppressWarnings("deprecation")
    public MgmtDBException(String key, 
                        Throwable causedBy)
    {
        this(key,causedBy,getFacility());
    }

    /**
     * Constructs an ManagementServerException
     * @param key     Key for retrieving message from message bundle
     * @param causedBy  Exception which cause this one to be thrown
     * @param facility  Facility for message Bundle class
     */

    public MgmtDBException(String key, 
                        Throwable causedBy,
                        oracle.ops.mgmt.nls.MessageBundleList.FacilityList facility)
    {
        // No args are kept, so messages formatted later for another locale have no substitutions.
        super(MessageBundle.getMessageBundle(facility).getMessage(key, true),causedBy);
        m_ErrorCode = getErrorCode(key);
        m_Facility = facility;
        m_Key = key;
        m_timestamp = new Date(); // Get Time of failure
    }

    public MgmtDBException(Exception causedBy)
    {
        // Without a key, the message and cause come only from causedBy. getErrorCode() returns
        // null.
        super(causedBy);
        m_timestamp = new Date();
    }
    
    /**
     * Constructs an ManagementServerException
     * @param key    Key for retrieving message from message bundle
     * @param arg    item to be substituted into message
     * @param causedBy  Exception which cause this one to be thrown
     */

    @SuppressWarnings("deprecation")
    public MgmtDBException(String key, Object arg, Exception causedBy)
    {
        super(MessageBundle.getMessageBundle(getFacility()).getMessage(key, true, new Object[] {arg}),causedBy);
        m_Args = new Object[] {arg};
        m_ErrorCode = getErrorCode(key);
        m_Facility = getFacility();
        m_Key = key;
        m_timestamp = new Date();
    }


    /**
     * Constructs an ManagementServerException
     * @param key    Key for retrieving message from message bundle
     * @param args array of replacement parameters
     * @param causedBy  Exception which cause this one to be thrown
     */

    @SuppressWarnings("deprecation")
    public MgmtDBException(String key, Object[] args, Exception causedBy)
    {
        super(MessageBundle.getMessageBundle(getFacility()).getMessage(key, true, args),causedBy);
        m_Args = args;
        m_ErrorCode = getErrorCode(key);
        m_Facility = getFacility();
        m_Key = key;
        m_timestamp = new Date();
    }


    /**
     * Constructs an ManagementServerException with recommendations
     * @param key    Key for retrieving message from messsage bundle
     * @param msgs   Array of String objects representing reccomendations
     */
    @SuppressWarnings("deprecation")
    public MgmtDBException(String key, String[] msgs)
    {
        // The recommendations are only stored. They are not substituted into the message text.
        super(MessageBundle.getMessageBundle(getFacility()).getMessage(key, true));
        m_Msgs = msgs;
        m_ErrorCode = getErrorCode(key);
        m_Facility = getFacility();
        m_Key = key;
        m_timestamp = new Date();
    }

    /**
     * Constructs an ManagementServerException with args and recommendations
     * @param key    Key for retrieving message from messsage bundle
     * @param args   Array of objects representing replacement params
     * @param msgs   Array of String objects representing reccomendations
     */
    @SuppressWarnings("deprecation")
    public MgmtDBException(String key, Object[] args, String[] msgs)
    {
        super(MessageBundle.getMessageBundle(getFacility()).getMessage(key, true, args));
        m_Args = args;
        m_Msgs = msgs;
        m_ErrorCode = getErrorCode(key);
        m_Facility = getFacility();
        m_Key = key;
        m_timestamp = new Date();
    }


    /**
     * This keeps the given message and timestamp instead of resolving a new message and taking the
     * current time. The facility is always the module default, whatever facility the original
     * used.
     */
    MgmtDBException(String message, 
            Date timestamp, 
            String key, 
            Object[] args, 
            String[] msgs, 
            Throwable cause)
    {
        super(message, cause);
        m_timestamp = timestamp;
        m_ErrorCode = getErrorCode(key);
        m_Facility = getFacility();
        m_Key = key;
        m_Args = args;
        m_Msgs = msgs;
    }
    /**
     * Resolves the message again in the given locale. Returns null when the exception was built
     * without a key.
     */
    public String 
    getLocalizedMessage(Locale locale)
    {
        if (m_Key == null) {
            return null;
        }
        MessageBundle msgBundle = 
            MessageBundle.getMessageBundle(m_Facility, locale);
        // When args exist they are substituted, whether or not recommendations were given. Without
        // args, a key with recommendations uses getMessage and a bare key uses getMessageFields
        // with 0.
        if (m_Args != null)
        if (m_Msgs != null)
            return msgBundle.getMessage(m_Key, 
                                        true, m_Args);
        else
            return msgBundle.getMessage(m_Key, 
                                                                      true, 
                                                                      m_Args);
        else
            if (m_Msgs != null)
                return msgBundle.getMessage(m_Key, 
                                                                          true);
            else
                return msgBundle.getMessageFields(m_Key, 
                                                                       true, 
                                                                       0);

    }

    public java.util.Date 
    getTimestamp()
    {
        return m_timestamp;
    }

    /**
     * @return FacilityList
     */
    public static oracle.ops.mgmt.nls.MessageBundleList.FacilityList 
    getFacility()
    {
        // The facility is looked up again on each call from the name MgmtDBModule reports, not
        // cached.
        return MessageBundleList.FacilityList.valueOf(MgmtDBModule.getFacility());
    }

    public static String 
    getErrorCode(String key)
    {
        // substring(0) returns the key unchanged, so the error code always equals the key. A null
        // key throws NullPointerException.
        return key.substring(0);
    }

    // To return the Error code
    public String 
    getErrorCode()
    {
        // Returns the message key. It is null for exceptions built only from a cause.
        return m_Key;
    }
}
