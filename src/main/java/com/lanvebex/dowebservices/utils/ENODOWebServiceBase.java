package com.lanvebex.dowebservices.utils;

import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.PersonUtil;
import com.matrixone.apps.domain.util.RoleUtil;
import com.matrixone.servlet.Framework;

import jakarta.json.Json;
import jakarta.json.JsonException;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.WebApplicationException;

import java.io.IOException;
import java.util.Arrays;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for the Derived Output REST Web Services
 */

public abstract class ENODOWebServiceBase
{    
    /* handle to logger */
    protected static final Logger _log = LoggerFactory.getLogger(ENODOWebServiceBase.class);
    /* context initialized after the byPass token authentication*/
    protected Context _Context = null;
    /* true if push user worked */
    protected boolean _IsUserPushed = false;
    /* internal information on current user - is user admin or no */
    protected boolean _bIsAdmin = false;
    /* internal information on current user name*/
    protected String  _sUser;
    /* the error message sent */
    protected String  errorMsg = "unknown error";
    /**
     * Set only when InitializeService started a transaction, so FinalizeService commits only what
     * this instance began.
     */
    private boolean _bTransactionStart = false;

    public ENODOWebServiceBase(Context context) {
        this._Context = context;
    }
    /**
     * parse the input of an Modeler Post authentication => JSon Object
     * @param request The HTTP request reference
     * @return the parsed payload, null if it can not be read
     */
    public JsonObject parseInputPayload(HttpServletRequest request ) { 
    	_log.debug(" parseInputPayload");
        JsonReader jsonReader = null;
        JsonObject postPayload = null;
        // On an IOException the reader stays null and the else branch below records the error.
        try {
            jsonReader = Json.createReader(request.getInputStream());
        } catch (IOException e) {
            errorMsg = " ERROR: IOException - Can not create JSON reader on  Input Stream  ";
            _log.error(errorMsg, e);
        }
        if (jsonReader != null)
        {
            try {
                // Throws on a payload that is not a JSON object, such as an array or empty body;
                // postPayload then stays null.
                postPayload = jsonReader.readObject();
                _log.debug("Request Payload :: {}", postPayload.toString());
            } catch (JsonException e) {
                errorMsg = " ERROR: JsonException - Can not read JSON Input Stream ";
                _log.error(errorMsg, e);
            } catch (IllegalStateException e) {
                errorMsg = " ERROR: IllegalStateException - Can not read JSON Input Stream ";
                _log.error(errorMsg, e);
            } finally {
                jsonReader.close();
            }
        }
        else
        {
            errorMsg = " ERROR: Can not create JSON reader on  Input Stream  ";
            _log.error(errorMsg);
        }

        return postPayload;
    }

    /**
     * check is it user is admin from his role.
     * @return true if the user role equals VPLM Admin or children
     */
    private boolean isAdmin()
    {
        _log.debug(" isAdmin() - entering");
        boolean admin = false;

        try
        {
            // Admin means the active role is VPLMAdmin or one of its child roles.
            StringList listOfAdminRoles = new StringList();
            listOfAdminRoles.add("VPLMAdmin");
            String csActiveRole = PersonUtil.getActiveSCRole(_Context);
            String csListofActiveRoles = RoleUtil.getVPLMChildrenRoleList(_Context, listOfAdminRoles);

            // The child role list comes back as one comma separated string; a match must be exact,
            // without trimming.
            String[] resultRoles = csListofActiveRoles.split(",");
            admin = Arrays.asList(resultRoles).contains(csActiveRole);
            _log.debug("Current role {} is admin: {}", csActiveRole, admin);
        } catch (MatrixException e)
        {
            _log.error("ERROR: failed to check admin aspect", e);
        }
        _log.debug( "isAdmin() - exiting with {}" , admin);

        return admin;
    }
 
    @Deprecated
    public String getVaultName()
    {
        return "eService Production";
    }
    /**
     *  Push DO user agent - load the admin information and push user 
     * @return 0 is OK. 1 otherwise
     */
    public int PushUserAgent()
    {
        _log.debug(" PushUserAgent() - entering");
        try {
            // Admin status and user name are read before the push so they reflect the caller, not
            // the pushed context.
            _bIsAdmin = isAdmin();
			_sUser    = this._Context.getUser();
            ContextUtil.pushContext(_Context);
            _log.debug("User: {}; Is admin: {}", _sUser, _bIsAdmin);
            // Set only after a successful push so PopUserAgent never pops a context it did not
            // push.
            this._IsUserPushed = true;
        } catch (FrameworkException e) {
            _log.error("ERROR: failed to push context", e);
            return 1;
        }
        _log.debug(" PushUserAgent() - exiting");
        return 0;
    }
	/**
     *  Pop DO user agent  
     * @return 0 is OK. 1 otherwise
     */
    public int PopUserAgent()
    {
        _log.debug(" PopUserAgent() - entering");
        try {
            // Safe to call twice or without a prior push; it does nothing then.
            if (this._IsUserPushed)
            {
                ContextUtil.popContext(_Context);
                this._IsUserPushed = false;
            }
        } catch (FrameworkException e) {
            _log.error("ERROR: failed to pop context", e);
            return 1;
        }
        _log.debug(" PopUserAgent() - exiting");
        return 0;
    } 
    /**
     *  Initialize service - token authentication is done in the get Context
     * @return 0 is OK. 1 otherwise
     */
    public int InitializeService(HttpServletRequest request, boolean pushContext )
    {
		// Retrieve the Framework Context if user Authenticates using tokens
        try
        {
            _log.debug( "Start Initializing Service - ");
            // When the request is already logged in, the context given to the constructor is kept
            // as is.
            if(!Framework.isLoggedIn(request))
            {
                _log.debug("Context is initialized with frame context API");
                _Context = Framework.getFrameContext(request);
            }
			// A transaction starts only when pushContext is true; FinalizeService commits it
			// later.
			if(_Context != null && pushContext){
				// The true argument opens an update transaction rather than a read only one.
				_Context.start(true);	
				_bTransactionStart = true;
			}
        }
        catch (WebApplicationException we)
        {
            _log.error(" ERROR: Can not authenticate the session", we);
            return 1;

        } catch (Exception e)
        {
            _log.error(" ERROR: Can not start the context", e);
            return 1;
        }
        _log.debug("End Initializing Service");
        
        return 0;
    } 
   
    /**
     *  Finalize service - commit the transaction started at initialization (abort it when the
     *  commit fails)
     */
    public void FinalizeService()
    {
        try
        {
            _log.debug("Start Finalizing Service");
            // Committing is skipped if the transaction was already ended elsewhere, so a double
            // commit is avoided.
            if(_bTransactionStart && _Context != null && _Context.isTransactionActive()){
                try {
                    _Context.commit();
                } catch (MatrixException e) {
                    // a failed commit leaves the transaction open: it is aborted, then logged below
                    _Context.abort();
                    throw e;
                }
            }
        }
        catch (MatrixException e)
        {
            _log.error(" ERROR: Can not commit/abort context", e);
        }
        _log.debug("End Finalizing Service");
           
    }

}
