/*
 * Extends the file chooser provider contract with integer codes and with operations to approve or
 * cancel a selection and read back its result.
 */
package org.lordelio.transfer;

import org.lordelio.toolkit.api.file.LordelioFileChooserProvider;

public interface ExtendedFileChooserProvider extends LordelioFileChooserProvider {
    /**
     * Codes returned by getReturnValue.
     */
    public final static int RETURN_VALUE_APPROVE = 0;
    public final static int RETURN_VALUE_CANCEL = 1;
    public final static int RETURN_VALUE_ERROR = -1;

    /**
     * Codes returned by getChooserType.
     */
    public final static int CHOOSER_TYPE_OPEN = 0;
    public final static int CHOOSER_TYPE_SAVE = 1;
    public final static int CHOOSER_TYPE_CUSTOM = 2;

    /**
     * Codes returned by getFileSelectionMode.
     */
    public final static int FILE_SELECTION_MODE_FILES_ONLY = 0;
    public final static int FILE_SELECTION_MODE_DIRECTORIES_ONLY = 1;
    public final static int FILE_SELECTION_MODE_FILES_AND_DIRECTORIES = 2;

    void handleAutoUploadBounds();

    int getChooserType();

    int getFileSelectionMode();

    void approveSelection();

    void cancelSelection();

    int getReturnValue();
}
