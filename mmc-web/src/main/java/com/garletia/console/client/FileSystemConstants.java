/*
 * Supplies labels for the server file browser and editor: toolbar buttons, delete warnings, table
 * columns and the new file or folder dialogs. Button-style keys such as saveBtn sit beside plain
 * ones such as save, and each is a separate properties entry.
 */
package com.garletia.console.client;

import com.google.gwt.i18n.client.Constants;

public interface FileSystemConstants extends Constants {

    String deleteBtn();

    String deleteFileWarn();

    String deleteFolderWarn();

    String deleteElementsWarn();

    String downloadBtn();

    String cancelBtn();

    String resetBtn();

    String saveBtn();

    String editBtn();

    String newFileBtn();

    String newFolderBtn();

    String tip();

    String uploadBtn();

    String saveFile();

    String save();

    String reset();

    String cancel();

    String edit();

    String delete();

    String confirm();

    String name();

    String type();

    String modified();

    String size();

    String newFile();

    String newFolder();

    String editFile();

    String download();

    String yes();

    String addNewFolder();

    String close();

    String create();

}
