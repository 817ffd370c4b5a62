/*
 * Adds the console's alert and server-detail strings to the administration constants, so one type
 * reaches every console label. The names use underscore-separated prefixes to group keys by
 * screen: the admin alert pages, the alerts and files panels of a server's details, and the fields
 * and tips of each alert definition type.
 */
package com.garletia.console.client;

public interface ConsoleConstants extends AdministrationConstants {

    String admin_Alerts_Delete();

    String admin_Alerts_Mark_as_Read();
    
    String admin_AlertDestination_Tip();

    String admin_AlertNotification_Tip();

    String admin_Alerts_Tip();

    /**
     * These file panel keys parallel those in FileSystemConstants but are distinct methods, so
     * changing text for one type leaves the other unchanged.
     */
    String servers_Details_Alerts_DeleteBtn();

    String servers_Details_Alerts_MarkAsReadBtn();

    String servers_Details_Alerts_Tip();

    String servers_Details_Files_DeleteBtn();

    String servers_Details_Files_DeleteFileWarn();

    String servers_Details_Files_DeleteFolderWarn();

    String servers_Details_Files_DeleteElementsWarn();

    String servers_Details_Files_DownloadBtn();

    String servers_Details_Files_Edit_CancelBtn();

    String servers_Details_Files_Edit_ResetBtn();

    String servers_Details_Files_Edit_SaveBtn();

    String servers_Details_Files_EditBtn();

    String servers_Details_Files_NewFileBtn();

    String servers_Details_Files_NewFolderBtn();

    String servers_Details_Files_Tip();

    String servers_Details_Files_UploadBtn();

    /**
     * These alert field keys likewise parallel AlertsConstants, though notificationDelayField
     * there has no counterpart here.
     */
    String alerts_Name_Field();

    String alerts_Description_Field();

    String alerts_Active_Field();

    String alerts_LogRegex_Tip();

    String alerts_LogRegex_Logs_Field();

    String alerts_LogRegex_Pattern_Field();

    String alerts_Stats_Tip();

    String alerts_Stats_StatName_Field();

    String alerts_Server_Field();

    String alerts_Period_Field();

    String alerts_Comparison_Field();

    String alerts_Value_Field();

    String alerts_JMX_Tip();

    String alerts_JMX_BrowseBtn();

    String alerts_JMX_MBean_Field();

    String alerts_JMX_Attribute_Field();

    String alerts_LowMemory_Tip();

    String alerts_Threshold_Percentage_Field();

    String alerts_LowMemory_Pool_Field();

    String alerts_ServerDown_Tip();

    String alerts_ServerUp_Tip();

    String alerts_URLHealth_Tip();

    String alerts_StatusCode_Field();

    String alerts_URL_Field();

    String alerts_Webapps_App_Field();

    String alerts_WebApp_Statistics_Tip();

    String alerts_WebApp_AvgProcessingTime_Tip();

    String alerts_WebApp_AvgRequests_Tip();

    String alerts_WebApp_ErrorCount_Tip();

}
