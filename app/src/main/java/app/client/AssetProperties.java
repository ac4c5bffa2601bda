package app.client;

/**
 * What a transfer gives every asset it makes: the namespace (path), geoshape, meta and extra meta
 * (the related assets), and how the transfer runs. No name is given, so each asset is named after
 * its file, and no asset id, so each file makes a new asset.
 */
public class AssetProperties {

    private String path;
    private XmlElement geoshape;
    private XmlElement meta;
    private XmlElement extraMeta;

    public AssetProperties(String path, XmlElement geoshape, XmlElement meta, XmlElement extraMeta) {
        this.path = path;
        this.geoshape = geoshape;
        this.meta = meta;
        this.extraMeta = extraMeta;
    }

    public String getPath() {
        return this.path;
    }

    public String getName() {
        return null;
    }

    public boolean hasAssetId() {
        return false;
    }

    public long getAssetId() {
        return -1;
    }

    public String getType() {
        return null;
    }

    public String getModel() {
        return null;
    }

    public String getDescription() {
        return null;
    }

    public XmlElement getGeoshape() {
        return this.geoshape;
    }

    public XmlElement getMeta() {
        return this.meta;
    }

    public boolean isReadOnly() {
        return false;
    }

    public XmlElement getExtraMeta() {
        return this.extraMeta;
    }

    /**
     * The chunks of one file in flight at once.
     */
    public int getChunkLimit() {
        return 2;
    }

    /**
     * The requests in flight at once.
     */
    public int getMaxRequests() {
        return ParallelTransfer.maxRequests;
    }

    /**
     * A failed file or a failed request ends the transfer with its reason.
     */
    public boolean isRetryOnFail() {
        return true;
    }

    public boolean isUseCache() {
        return true;
    }
}
