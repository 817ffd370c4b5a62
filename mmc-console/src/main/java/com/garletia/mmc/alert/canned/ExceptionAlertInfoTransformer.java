/*
 * Builds a raised alert from an exception alert reported by an agent, accepting either the v3 or
 * the older v2 ExceptionAlertInfo. transform first brings the input to the v3 type, then lets the
 * base class build the common RaisedAlert. It then replaces the alert's type with the exception id
 * and adds message, full message and root cause as properties.
 */
package com.garletia.mmc.alert.canned;

import com.garletia.common.agent.alert.AlertInfo;
import com.garletia.console.alert.RaisedAlert;
import com.garletia.console.alert.canned.AbstractAlertInfoTransformer;
import com.garletia.mmc.AlertDefinitionTypes;
import com.garletia.mmc.agent.v3.dto.alert.ExceptionAlertInfo;

public class ExceptionAlertInfoTransformer extends AbstractAlertInfoTransformer {

    @Override
    public RaisedAlert transform(String serverId, AlertInfo alertInfo) {
       
        // Conversion runs before the base transform, so an unsupported input throws before any
        // alert is built.
        final ExceptionAlertInfo exceptionAlertInfo = getConvertedAlertInfo(alertInfo);
        final RaisedAlert raisedAlert = super.transform(serverId, alertInfo);

        // replace our own type
        raisedAlert.setType(AlertDefinitionTypes.EXCEPTION.getId());
        
        raisedAlert.setProperty("exception.message", exceptionAlertInfo.getMessage());
        raisedAlert.setProperty("exception.full.message", exceptionAlertInfo.getFullMessage());
        raisedAlert.setProperty("exception.root.cause", exceptionAlertInfo.getRootCause());

        return raisedAlert;
    }

    /**
     * A v3 instance is returned as it is; a v2 instance is copied field by field into a new v3
     * object; anything else, null included since instanceof is false for null, throws
     * IllegalArgumentException.
     */
    protected ExceptionAlertInfo getConvertedAlertInfo(AlertInfo alertInfo) {
      if (!(alertInfo instanceof ExceptionAlertInfo) && !(alertInfo instanceof com.garletia.mmc.agent.v2.dto.ExceptionAlertInfo)) {
        throw new IllegalArgumentException(String.format("<%s> is not an instance of ExceptionAlertInfo", alertInfo));
      }
      if (alertInfo instanceof ExceptionAlertInfo) {
        return ((ExceptionAlertInfo) alertInfo);
      }
      // Every field the v2 type exposes here is carried over, so later code can read the v3
      // getters whatever version the agent sent.
      com.garletia.mmc.agent.v2.dto.ExceptionAlertInfo oldAlertInfo = (com.garletia.mmc.agent.v2.dto.ExceptionAlertInfo) alertInfo;
      final ExceptionAlertInfo convertedAlertInfo = new ExceptionAlertInfo();
      convertedAlertInfo.setAlertType(oldAlertInfo.getAlertType());
      convertedAlertInfo.setFullMessage(oldAlertInfo.getFullMessage());
      convertedAlertInfo.setMessage(oldAlertInfo.getMessage());
      convertedAlertInfo.setRootCause(oldAlertInfo.getRootCause());
      convertedAlertInfo.setSla(oldAlertInfo.getSla());
      convertedAlertInfo.setSource(oldAlertInfo.getSource());
      convertedAlertInfo.setTimestamp(oldAlertInfo.getTimestamp());
      return convertedAlertInfo;
    }

}
