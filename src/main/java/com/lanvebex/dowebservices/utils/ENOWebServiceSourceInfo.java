/*
 * Resolves each requested object to a model identifier and type, computes its attributes in bulk,
 * and attaches a SourceInfo response to each request item. getSourceInformation builds one
 * PLMDOJobKeyAttributes per request, keyed by the request's object id, and passes the whole list
 * to two bulk attribute computations. setSourceInfoResponse then reads those attributes back
 * through the map. Results are written into the caller's own list, so callers read them from the
 * list they passed in.
 */
package com.lanvebex.dowebservices.utils;

import com.lanvebex.dojobservices.ENODOJobSelectedBO;
import com.lanvebex.dojobservices.PLMDOJobKeyAttributes;
import com.lanvebex.dojobservices.PLMDerivedFormatJobServices;
import com.lanvebex.donavservices.ENODOJobCompletionServices;
import com.lanvebex.dopojo.GetSourceInformation;
import com.lanvebex.dopojo.ReferencedObject;
import com.lanvebex.dopojo.SourceInfo;
import com.lanvebex.dopojo.TargetOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * getSourceInformation service invocation code
 */
public class ENOWebServiceSourceInfo {
    private final static Logger log = LoggerFactory.getLogger(ENOWebServiceSourceInfo.class);

    /**
     * Gets source information of the object(s). The calling source can then act on the source information
     * to implement business logic
     *
     * @param context
     * @param requestSourceInformation
     * @throws MatrixException when the information of an object can not be read
     */
    public void getSourceInformation(Context context, List<GetSourceInformation> requestSourceInformation) throws MatrixException {
        // The request count presizes both the lookup map and the attribute list, which get one
        // entry per request.
        int size = requestSourceInformation.size();
        log.debug("getSourceInformation - starts with {} sourceInfo", size);
        ENODOJobCompletionServices dojobServices = new ENODOJobCompletionServices(context);
        // Keyed by the request's object id. If two requests share an id, the later entry replaces
        // the earlier one, so both responses are built from the last attributes computed.
        Map<String, PLMDOJobKeyAttributes> refPhysicalID = new HashMap<>(size);
        /*
         * 1- Collect information for each object
         */
        final List<PLMDOJobKeyAttributes> filteredFamilyAttributeRefs = new ArrayList<>(size);
        try {

            for(GetSourceInformation singleSourceInfo : requestSourceInformation) {
                // Object search string and type
                String objectType = null;
                String objectId = singleSourceInfo.getReferencedObject().getId();
                // Identifier and type fall back to the request's own id and type when no
                // identifier map is returned or the map is empty.
                String modelIdentifier = objectId;
                objectType = singleSourceInfo.getReferencedObject().getType();

                // Family members are resolved through their model identifier; other objects are
                // resolved through their representation.
                boolean isPartOfFamily = dojobServices.IsPartOfFamily(objectId);
                // Model identifier for family objects, representation otherwise
                Map<String,String> vaultIdentifierMap = null;
                if(isPartOfFamily) {
                    vaultIdentifierMap = dojobServices.GetModelIdentifier(objectId);
                    log.debug("getSourceInformation - family chg : Model identifier ");
                } else {
                    vaultIdentifierMap = dojobServices.getRepresentation(objectId);
                }

                // If an identifier was found, use it to fetch the object and its attributes
                if(Objects.nonNull(vaultIdentifierMap)) {
                    // Only one entry of the returned map is used: its key becomes the identifier
                    // and its value becomes the type.
                    Optional<Map.Entry<String, String>> entry = vaultIdentifierMap.entrySet().stream().findFirst();
                    if(entry.isPresent() ) {
                        modelIdentifier = entry.get().getKey();
                        objectType = entry.get().getValue();
                        log.debug("{}| getSourceInformation - identifier  is: {} {}", objectId, modelIdentifier, objectType);
                    }
                }

                // Family ids are looked up with the resolved model identifier, not the request id,
                // and stay null for non-family objects.
                Map<String,String> familyIds = (isPartOfFamily ? dojobServices.GetFamilyIds(modelIdentifier) : null);
                ENODOJobSelectedBO selectedDocument = new ENODOJobSelectedBO(objectType, modelIdentifier, familyIds);
                //Attributes
                PLMDOJobKeyAttributes objkeyAttribute = new PLMDOJobKeyAttributes(selectedDocument, objectId);
                filteredFamilyAttributeRefs.add(objkeyAttribute);
                // The same attribute object is held in both the list and the map, so the bulk
                // computations below fill in what the response step reads.
                refPhysicalID.put(objectId, objkeyAttribute);
            }

            // Both bulk calls update the shared attribute objects in place, and they must finish
            // before the response is built.
            PLMDerivedFormatJobServices derivedformatService = new PLMDerivedFormatJobServices(context);
            // Fetch Attributes for the object
            derivedformatService.computeBulkBOAttributes(context, filteredFamilyAttributeRefs);
            derivedformatService.computeBulkFamilyAttributes(context, filteredFamilyAttributeRefs);

            /*
             * 2- Set the response
             */
            setSourceInfoResponse(requestSourceInformation, refPhysicalID);

            // The logged list now carries the responses attached to each request.
            log.debug("getSourceInformation ends - {}", requestSourceInformation);

        }
        catch (Exception e)
        {
            // The error is logged and rethrown, so the caller sees the failure.
            log.error("Error fetching source info ",e);
            throw e;
        }
    }

    /**
     * Set the response for the webservice
     * @param requestSourceInformation
     * @param refPhysicalID
     */
    private void setSourceInfoResponse(List<GetSourceInformation> requestSourceInformation,
            Map<String, PLMDOJobKeyAttributes> refPhysicalID) {
        log.debug("setSourceInfoResponse - begins");
            for(GetSourceInformation singleSourceInfo : requestSourceInformation) {

                // Create a response object and set to response
                SourceInfo userResponse = new SourceInfo();
                // The response is attached before it is filled, so the fields set below land on
                // the object the request already references.
                singleSourceInfo.setSourceInfo(userResponse);

                String source = singleSourceInfo.getReferencedObject().getSource();

                String responseId = singleSourceInfo.getReferencedObject().getId();
                // Each request id was put into the map during collection, so this lookup finds an
                // entry for every request in the same list.
                PLMDOJobKeyAttributes jobkeyAtt = refPhysicalID.get(responseId);
                ReferencedObject referencedObject = new ReferencedObject();
                // The returned source object carries the resolved identifier and type, while the
                // source value is copied from the request.
                referencedObject.setId(jobkeyAtt.getModelIdentifier());
                referencedObject.setType(jobkeyAtt.getModelType());
                referencedObject.setSource(source);
                userResponse.setSourceObject(referencedObject);

                // Get ConfigName and config GUID from PLMDOJobKeyAttributes
                Set<String> repPhysicalIds = jobkeyAtt.getRefPhysicalIds();
                // Family handling here depends on the computed representation ids being non-empty,
                // not on the earlier family check. A family member with no ids therefore gets a
                // single target.
                boolean isFamily = !repPhysicalIds.isEmpty();
                if(isFamily) {

                    log.debug("{}| setSourceInfoResponse - Config family with {} configs", responseId, repPhysicalIds.size());
                    // Set ConfigName and GUID for Config family
                    repPhysicalIds.stream().forEach( (repPhysicalId)-> {

                        // One target operation is added per representation id, with the config
                        // name as its item name.
                        TargetOperation targetOperation = new TargetOperation();
                        ReferencedObject targetObject = new ReferencedObject();
                        targetObject.setId(jobkeyAtt.getRepPhysicalId(repPhysicalId));
                        targetObject.setType(jobkeyAtt.getRepType(repPhysicalId));
                        targetObject.setSource(source);
                        targetOperation.setTargetObject(targetObject);
                        targetOperation.setItemName(jobkeyAtt.getConfigName(repPhysicalId));
                        userResponse.addTargetOperation(targetOperation);
                    });
                } else {
                    log.debug("{}| setSourceInfoResponse - For NON Family Objects (or VirtualPart)", responseId);
                    TargetOperation targetOperation = new TargetOperation();
                    // The single target reuses the same ReferencedObject instance as the source
                    // object.
                    targetOperation.setTargetObject(referencedObject);
                    userResponse.addTargetOperation(targetOperation);
                }
                // Set Origin and format
                userResponse.setCadOrigin(jobkeyAtt.getCategory());
                userResponse.setSourceFormat(jobkeyAtt.getSource());
            }

        // Marks the end of response building for the whole request list.
        log.debug("setSourceInfoResponse - ends");
    }

}
