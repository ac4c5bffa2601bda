package app.client;

import arc.file.matching.ConstructMetadata;
import arc.file.matching.FileSystemCompiler;

import java.io.File;
import java.util.List;

/**
 * Abstract base for rules which determine if and how an Asset can be consumed
 * in a file hierarchy of Assets.
 */

public abstract class AssetRequest {

	private String name;
	private String label;
	private String description;
	private boolean enabled;
	/**
	 * A Boolean, so null can mean "not set". The constructor stores false, so a new rule counts as
	 * set until setIncluded(null).
	 */
	private Boolean included;
	private int depth;
	private List children;
	private ConstructMetadata metadata;
	private ServiceSpec info;

	public AssetRequest(String name) {
		this.name = name;
		this.label = null;
		this.description = null;
		this.enabled = true;
		this.included = false;
		this.depth = -1; // Unspecified.
		this.children = null;
		this.metadata = null;
		this.info = null;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return getName() == null ? "<unnamed>" : getName();
	}

	/**
	 * Tests only for null. A rule explicitly set to false still counts as set.
	 */
	public boolean isIncludeSet() {
		if (included == null) {
			return false;
		}
		return true;
	}

	public boolean isIncluded() {
		if (included == null) {
			return false;
		}
		return included.booleanValue();
	}

	public void setIncluded(Boolean included) {
		this.included = included;
	}

	public ConstructMetadata getMetadata() {
		return metadata;
	}

	public boolean hasDepth() {
		// Every negative depth is treated as unspecified, not just -1.
		if (depth <= -1) {
			return false;
		}
		return true;
	}

	public int getDepth() {
		//-- An unspecified depth is reported as "0".
		if (this.depth < 0) {
			return 0;
		}
		return this.depth;
	}

	public String getLabel() {
		return label;
	}

	public String getDescription() {
		return description;
	}

	public ServiceSpec getInfo() {
		return info;
	}

	/**
	 * Unreadable files never match. With no children, every readable file matches. Otherwise the
	 * file matches when any child matches it as a single-file source.
	 */
	public boolean matchesFile(FileSystemCompiler compiler, File f) {
		if (!f.canRead())
			return false;
		if (children == null)
			return true;

		RootSource fs = new RootSource(f);
		for (int i = 0; i < children.size(); i++) {
			if (((AssetRequest)children.get(i)).matches(compiler, fs)) {
				return true;
			}
		}
		return false;
	}

	public abstract boolean matches(FileSystemCompiler compiler, ConstructSource source);

	/**
	 * Attempt to consume the next file from the source, using the rule.
	 * 
	 * @param compiler              The compiler controlling consumption.
	 * @param s                     The source of files to be consumed.
	 * @param f                     The factory which consumes the file.
	 * @param doubleMatchControl    Passed on to the compiler.
	 * @param retainExisting        Passed on to the compiler.
	 * @return The compiler's result for the file, or true if the rule does not
	 *         include it.
	 * @throws ConstructMetadata.ConstructMetadataException Thrown if the metadata
	 *                                    could not be processed.
	 * @throws FileSystemCompiler.ExTerminated Thrown if the compiler was terminated.
	 */
	public boolean consume(FileSystemCompiler compiler, ConstructSource s, AssetFactory f, boolean doubleMatchControl, boolean retainExisting)
			throws ConstructMetadata.ConstructMetadataException, FileSystemCompiler.ExTerminated {
		// The source always advances, even when the rule excludes the file, so an excluded file is
		// passed over rather than offered to another rule.
		File file = s.next();
		if (isIncluded()) {
			//-- Included block, so including the input file.
			if (getMetadata() != null) {
				try {
					getMetadata().process(s, file);
				} catch (Throwable t) {
					// Any metadata failure, runtime errors included, becomes a
					// ConstructMetadataException that names the file.
					throw new ConstructMetadata.ConstructMetadataException(file, t);
				}
			}
			return compiler.processEntry(this, file.getAbsolutePath(), file, f, doubleMatchControl, retainExisting);

		} else {
			//-- Excluded block, nothing to consume.
			return true;
		}
	}

	/**
	 * No rule here names a vendor or a mime type, or encapsulates its files: each file goes as it
	 * is. An encapsulating rule would archive as zip.
	 */
	public String getVendor() {
		return null;
	}

	public String getMimeType() {
		return null;
	}

	public boolean isEncapsulated() {
		return false;
	}

	public int getArchiveType() {
		return ArchiveCreator.ZIP;
	}
}
