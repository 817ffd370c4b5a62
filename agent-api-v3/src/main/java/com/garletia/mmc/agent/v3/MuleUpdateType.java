/*
 * Kinds of update, each usable wherever the Update type is expected.
 */
package com.garletia.mmc.agent.v3;

import com.garletia.common.agent.Update;

public enum MuleUpdateType
  implements Update
{
  STATUS_SERVICE_DISABLED, STATUS_CHANGED, APPLICATION_STARTED, APPLICATION_STOPPED;
}
