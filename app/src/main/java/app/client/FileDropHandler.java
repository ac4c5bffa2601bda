/*
 * Accepts drag-and-drop transfers that offer a file list and hands the dropped files to a
 * BusyIndicator. canImport reports acceptance and calls onStart on the target whenever a file-list
 * flavor is offered. importData checks the flavor again before reading the list, and any failure
 * is printed and reported as a refused drop.
 */
package app.client;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

@SuppressWarnings("serial")
public class FileDropHandler extends TransferHandler {

    private BusyIndicator target;
    
    public FileDropHandler(BusyIndicator target) {
        this.target = target;
    }

    @Override
    public boolean canImport(JComponent comp, DataFlavor[] flavors) {
        if (hasFileFlavor(flavors)) {
        	target.onStart();
            return true;
        }
        return false;
    }

    private boolean hasFileFlavor(DataFlavor[] flavors) {
        for (int i = 0; i < flavors.length; i++) {
            if (DataFlavor.javaFileListFlavor.equals(flavors[i])) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean importData(JComponent comp, Transferable t) {
        try {
            if (!hasFileFlavor(t.getTransferDataFlavors())) {
                return false;
            }

        	// Under javaFileListFlavor the transfer data is a java.util.List of File objects.
        	target.setItems((List) t.getTransferData(DataFlavor.javaFileListFlavor));
        	
            return true;
        } catch (Throwable th) {
            th.printStackTrace();
            return false;
        }
    }
}
