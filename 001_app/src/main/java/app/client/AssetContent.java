package app.client;

/**
 * The content of an asset (AssetAttributes).
 */
public class AssetContent {
}
