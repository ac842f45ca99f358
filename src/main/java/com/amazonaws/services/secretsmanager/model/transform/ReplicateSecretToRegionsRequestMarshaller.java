/*
 * Turns a ReplicateSecretToRegionsRequest into JSON payload fields through one shared marshaller.
 * Three static bindings map the secret id, the list of replica regions and the force-overwrite
 * flag to named payload members. marshall passes each getter's value, paired with its binding, to
 * the supplied ProtocolMarshaller in that fixed order.
 */
package com.amazonaws.services.secretsmanager.model.transform;

import com.amazonaws.SdkClientException;
import com.amazonaws.protocol.MarshallLocation;
import com.amazonaws.protocol.MarshallingInfo;
import com.amazonaws.protocol.MarshallingType;
import com.amazonaws.protocol.ProtocolMarshaller;
import com.amazonaws.services.secretsmanager.model.ReplicateSecretToRegionsRequest;

import java.util.List;

public class ReplicateSecretToRegionsRequestMarshaller {

    /**
     * Each binding pairs a value type with the payload member name the field is written under, so
     * changing the name string changes the field name on the wire.
     */
    private static final MarshallingInfo<String> SECRETID_BINDING = MarshallingInfo.builder(MarshallingType.STRING)
            .marshallLocation(MarshallLocation.PAYLOAD).marshallLocationName("SecretId").build();
    private static final MarshallingInfo<List> ADDREPLICAREGIONS_BINDING = MarshallingInfo
            .builder(MarshallingType.LIST).marshallLocation(MarshallLocation.PAYLOAD)
            .marshallLocationName("AddReplicaRegions").build();
    private static final MarshallingInfo<Boolean> FORCEOVERWRITEREPLICASECRET_BINDING = MarshallingInfo
            .builder(MarshallingType.BOOLEAN).marshallLocation(MarshallLocation.PAYLOAD)
            .marshallLocationName("ForceOverwriteReplicaSecret").build();

    /**
     * The marshaller keeps no per-call state, so a single instance serves every caller.
     */
    private static final ReplicateSecretToRegionsRequestMarshaller instance = new ReplicateSecretToRegionsRequestMarshaller();

    public static ReplicateSecretToRegionsRequestMarshaller getInstance() {
        return instance;
    }

    /**
     * Marshall the given parameter object.
     */
    public void marshall(ReplicateSecretToRegionsRequest replicateSecretToRegionsRequest, ProtocolMarshaller protocolMarshaller) {

        // A null request is rejected before the protocol marshaller is touched, so nothing is
        // written for it.
        if (replicateSecretToRegionsRequest == null) {
            throw new SdkClientException("Invalid argument passed to marshall(...)");
        }

        try {
            protocolMarshaller.marshall(replicateSecretToRegionsRequest.getSecretId(), SECRETID_BINDING);
            protocolMarshaller.marshall(replicateSecretToRegionsRequest.getAddReplicaRegions(), ADDREPLICAREGIONS_BINDING);
            protocolMarshaller.marshall(replicateSecretToRegionsRequest.getForceOverwriteReplicaSecret(), FORCEOVERWRITEREPLICASECRET_BINDING);
        } catch (Exception e) {
            // Any failure while writing a field is rewrapped as SdkClientException with the
            // original cause kept, so callers handle a single exception type.
            throw new SdkClientException("Unable to marshall request to JSON: " + e.getMessage(), e);
        }
    }

}
