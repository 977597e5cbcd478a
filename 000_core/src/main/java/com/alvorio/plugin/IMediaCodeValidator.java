package com.alvorio.plugin;

import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.service.dataobject.DOCmd_Validate;

/**
 * Something that validates the media codes an access point reads, in place of the back office
 * (an admission server bound to the access point, for instance). Set on an access point with
 * AccessPointBase.setMediaCodeValidator.
 */
public interface IMediaCodeValidator {

    /**
     * @param operatorCmd     LkSNAccessPointOperatorCmd item (use ticket, override ...)
     * @param userUsageType   LkSNTicketUsageType item forced by the user, or null
     * @return the validation command with its Answer filled
     */
    DOCmd_Validate ValidateMediaCode(String accessPointId, AccessPointBase apt, String mediaCode, LookupItem operatorCmd,
            AccessPointBase.AptReadDataType dataType, AccessPointBase.AptAccessType accessType, boolean includeLastUsage,
            boolean skipBioCheck, LookupItem userUsageType, String userUsageId);
}
