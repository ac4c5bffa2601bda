package arc.file.matching;

import app.client.ConstructSource;
import app.client.ElementMatcher;
import app.client.ElementProcessor;
import app.client.XmlElement;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Maintains a combined (collected) meta-data (element-list) using the
 * {@link app.client.ElementProcessor} in this construct's
 * definition
 */
public class ConstructMetadata {
    private List                elements;
    private boolean             active;
    private List                processors;
    private List                matchers;

    /**
     * Null until an "asset" element yields a parsable time; reset() leaves both values alone, so
     * times from an earlier process() call carry over.
     */
    private Long                acquisitionStart    = null;
    private Long                acquisitionEnd      = null;
    private XmlElement          record            = null;

    /**
     * Starts inactive, so process() only clears the record and element list.
     */
    public ConstructMetadata() {
        active = false;
        elements = new ArrayList();
    }

    public boolean isActive() {
        return active;
    }

    public XmlElement getRecord() {
        return record;
    }

    public void setRecord(XmlElement geoShape) {
        this.record = geoShape;
    }

    public Long getAcquisitionStart() {
        return acquisitionStart;
    }

    public void setAcquisitionStart(long acquisitionStart) {
        this.acquisitionStart = acquisitionStart;
    }

    public Long getAcquisitionEnd() {
        return acquisitionEnd;
    }

    public void setAcquisitionEnd(long acquisitionEnd) {
        this.acquisitionEnd = acquisitionEnd;
    }

    public List getElements() {
        return elements;
    }

    public void setElements(List elements) {
        this.elements = elements;
    }

    public void reset() {
        this.record  = null;
        elements = new ArrayList();
    }

    public List getProcessors() {
        return processors;
    }

    public List getMatchers() {
        return matchers;
    }

    /**
     * Order matters: processors collect elements, matchers then rewrite that list, and dispatching
     * runs last so that matchers still see every element. target must be non-null once processing
     * gets past the early return.
     */
    public void process(ConstructSource source, File target) {
        // Reset
        reset();

        if (source == null || !isActive() || getProcessors() == null || getProcessors().size() <= 0)
            return;

        // Resolve base directory
        File baseDirectory = target.getParentFile();
        // A directory target is its own base; for a file such as /data/a.img the base is /data.
        if (target.isDirectory())
            baseDirectory = target;

        // Call element processors
        ElementProcessor elementProcessor;
        // Null processors and null element lists are skipped; collected elements keep processor
        // order.
        for (Iterator j = getProcessors().iterator(); j.hasNext();) {
            elementProcessor = (ElementProcessor) j.next();
            if (elementProcessor != null) {
                elementProcessor.process(target, baseDirectory);
                if (elementProcessor.getEntries() != null) {
                    for (Iterator k = elementProcessor.getEntries().iterator(); k.hasNext();)
                        getElements().add((XmlElement) k.next());
                }
            }
        }

        // Apply element matchers
        applyMatchers(target);

        // Dispatch elements
        dispatchElements();
    }

    /**
     * Builds a new list instead of removing while iterating; elements not taken as the record or
     * as acquisition times keep their order.
     */
    private void dispatchElements() {
        // Run through elements and dispatch items
        List           elementsLeft = new ArrayList();

        for (Iterator j = getElements().iterator(); j.hasNext();) {
            XmlElement element = (XmlElement) j.next();
            // Geo-shape
            if (element.getName().equals("geoshape"))
                setRecord(element);
            // Acquisition attributes
            else if (element.getName().equals("asset"))
                readAcquisitionTimes(element);
            // Remaining elements
            else
                elementsLeft.add(element);
        }
        // Reset element list with the remaining elements
        setElements(elementsLeft);
    }

    /**
     * Applies all configured element matchers to all elements in this list
     * @param target    the element's construct target
     */
    public void applyMatchers(File target) {
        // Iterate elements and check matchers
        List                    removeList      = new ArrayList();
        List                    addList         = new ArrayList();
        XmlElement              child;
        XmlElement              inputElement;
        ElementMatcher          elementMatcher;

        // Run through current elements; removals and additions
        // are applied after the loop
        if ((getMatchers() != null) && (getMatchers().size() > 0)) {
            // Removing or adding while this iterator is open would throw
            // ConcurrentModificationException, hence the two lists.
            for (Iterator j = getElements().iterator(); j.hasNext();) {
                inputElement = (XmlElement) j.next();

                // Retrieve the element or pack it into a
                // default container
                if (inputElement.getName().equals("raw-xml"))
                    child = inputElement;
                else {
                    // Wrapping gives matchers the same container shape as raw-xml, so getChild(0)
                    // is the element itself here, but the first child of a raw-xml element.
                    child = new XmlElement("root");
                    child.addChild(inputElement);
                }

                // Find element matchers that affect this element
                for (Iterator k = getMatchers().iterator(); k.hasNext();) {
                    elementMatcher = (ElementMatcher) k.next();

                    // Apply element matcher
                    if (elementMatcher.accepts(child)) {
                        // Pass the container's first child
                        elementMatcher.store(child.getChild(0), target);
                        if (elementMatcher.getEntries() != null) {
                            for (Iterator l = elementMatcher.getEntries().iterator(); l.hasNext();)
                                addList.add(l.next());
                        }

                        // This element should be removed from the list
                        // after the loop terminates
                        if (elementMatcher.hasPending())
                            removeList.add(inputElement);
                    }
                }
            }       // Matchers loop ends
        }

        // Remove matched elements from the list
        if (removeList.size() > 0) {
            for (Iterator j = removeList.iterator(); j.hasNext();)
                getElements().remove(j.next());
        }

        // New elements are added to the end of this
        // construct's element list with an empty value
        if (addList.size() > 0) {
            // Every added element has its value set to the empty string, whatever the matcher put
            // there.
            for (Iterator j = addList.iterator(); j.hasNext();) {
                XmlElement xmlElement = ((XmlElement) j.next());
                xmlElement.setValue("");
                getElements().add(xmlElement);
            }
        }
    }

    /**
     * A missing or empty element leaves the earlier value. Any Throwable stops the method
     * silently, so a failure while reading the start also skips the end.
     */
    private void readAcquisitionTimes(XmlElement acquisitionAttributes) {
        if (acquisitionAttributes != null) {
            try {
                // Start
                XmlElement timeElement = acquisitionAttributes.findElement("acquisition-start");
                if (timeElement != null && timeElement.getValue().length() > 0) {
                    // Convert
                    Long value = parseDate(timeElement);
                    if (value != null)
                        setAcquisitionStart(value.longValue());
                }
                // End
                timeElement = acquisitionAttributes.findElement("acquisition-end");
                if (timeElement != null && timeElement.getValue().length() > 0) {
                    // Convert
                    Long value = parseDate(timeElement);
                    if (value != null)
                        setAcquisitionEnd(value.longValue());
                }
            } catch (Throwable e) {
                // Ignore this
            }
        }
    }

    private Long parseDate(XmlElement date) {
        Long         result = null;

        try {
            // Pattern is day, month abbreviation, four-digit year, then 24-hour time, read in the
            // default locale and time zone. A new instance is made per call because
            // SimpleDateFormat is not thread-safe; an unparsable value gives null.
            DateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
            result = new Long(dateFormat.parse(date.getValue()).getTime());
        } catch (ParseException e) {
            result = null;
        }
        return result;
    }

    /**
     * The metadata of a construct could not be read from the named file.
     */
    public static class ConstructMetadataException extends Exception {
        public ConstructMetadataException(File file, Throwable cause) {
            super("Cannot read construct metadata from " + file + ": " + cause.getMessage(), cause);
        }
    }
}
