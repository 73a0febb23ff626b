/*
 * Provides two POST endpoints that report a node's synchronization statistics and the
 * derived-output status for a representation. Each one gets an authenticated context, builds a new
 * ENODOWebServiceDOStatusFromIndex from it, and returns the response that helper builds from the
 * request, keeping no state between calls.
 */
package com.lanvebex.dowebservices;

import com.lanvebex.dowebservices.utils.ENODOWebServiceDOStatusFromIndex;
import com.lanvebex.platform.restServices.RestService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/derivedoutputonIndex_services")
public class ENODerivedOutputStatus extends RestService {
    private static final Logger _log = LoggerFactory.getLogger(ENODerivedOutputStatus.class);

    /**
     * Method to return the synchro statistics of the node.
     * This method is attached to an HTTP POST request.
     * @return {@link Response} The response of the status service.
     * @throw Exception
     */
    
    @POST
    @Path("/getNodeSynchroStatistics")
    @Consumes("application/json")
    @Produces("application/json")
    public Response  getNodeSynchroStatisticsCV2(@Context HttpServletRequest request) throws Exception {

        _log.debug("getNodeSynchroStatistics - entering");
        matrix.db.Context clientContext = super.getAuthenticatedContext(request, true);
        ENODOWebServiceDOStatusFromIndex NodestatusWS = new ENODOWebServiceDOStatusFromIndex(clientContext);
        // This method does no initialization or status mapping. Any exception from the helper
        // leaves the method as thrown.
        Response response = NodestatusWS.getNodeSynchroStatisticsCV2(request);
      
        _log.debug("getNodeSynchroStatistics - exiting");
        return response;
    
    }

    /**
     * Same pattern as the statistics endpoint: the helper reads the request and builds the whole
     * response.
     */
    @POST
    @Path("/getDOStatusForRep")
    @Consumes("application/json")
    @Produces("application/json")
    public Response  getDOStatusForRepCV2(@Context HttpServletRequest request) throws Exception {

        _log.debug("getDOStatusForRep - entering");
        matrix.db.Context clientContext = super.getAuthenticatedContext(request, true);
        ENODOWebServiceDOStatusFromIndex DOstatusWS = new ENODOWebServiceDOStatusFromIndex(clientContext);
        Response response = DOstatusWS.getDOStatusForRepCV2(request);
        _log.debug("getDOStatusForRep - exiting");
        return response;
    }
}
