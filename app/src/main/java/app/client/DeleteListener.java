package app.client;

import java.io.File;

/**
 * Receives one call per entry removed by FileUtils.deleteContents. The length is read just before the
 * deletion.
 */
public interface DeleteListener {
void onDeleted(File file, long length);
void onDeleteFailed(File file);
}
