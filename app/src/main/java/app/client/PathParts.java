/*
 * Plain holder for the parent and name parts that StringUtils.splitPath produces; either may be
 * null.
 */
package app.client;

public class PathParts {
public String parent;
public String name;
}
