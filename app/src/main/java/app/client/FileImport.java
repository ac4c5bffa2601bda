package app.client;

import arc.mf.dti.agent.modules.asset.AssetImportProfile;

import java.io.File;

/**
 * One file or directory of an import, with the properties of the assets it makes and the name of
 * the import profile that matches its files.
 */
public class FileImport extends AssetProperties {

    private File file;
    private String profile;

    public FileImport(String filePath, String namespace, XmlElement geoshape, XmlElement meta,
            XmlElement related, String profile) {
        super(namespace, geoshape, meta, related);
        this.file = new File(filePath);
        this.profile = profile;
    }

    public File getFile() {
        return this.file;
    }

    /**
     * The one profile known here is the default construct, which takes every file; it is also
     * used when no profile is named.
     */
    public ConstructFrame getConstruct() throws AssetImportProfile.ExNotFound {
        if (this.profile == null || this.profile.length() == 0
                || this.profile.equals(ConstructFrame.DEFAULT.getName())) {
            return ConstructFrame.DEFAULT;
        }
        throw new AssetImportProfile.ExNotFound(this.profile);
    }
}
