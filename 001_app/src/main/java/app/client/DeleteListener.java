package app.client;

import java.io.File;

/**
 * Receives one call per entry removed by FileUtils.delete2. The length is read just before the
 * deletion.
 */
public interface DeleteListener {
void onDeleted(File file, long length);
void onDeleteFailed(File file);
}
