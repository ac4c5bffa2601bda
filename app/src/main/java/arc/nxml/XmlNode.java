/*
 * An empty interface that declares no methods, so implementing it adds no obligations.
 */
package arc.nxml;

public interface XmlNode
{
}
