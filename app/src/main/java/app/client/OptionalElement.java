/*
 * Element declaration with at most one occurrence; its path is the parent's path plus '/@' and its
 * own name.
 */
package app.client;

public class OptionalElement extends ElementDecl {
	
	public OptionalElement(String name, ElementType type,String desc, int minOccurs)
	{
		super(name, type, desc, minOccurs, 1);
	
		if((minOccurs < 0 || minOccurs > 1))
			throw new IllegalArgumentException("Min occurs must be in the range [0,1]");
	}
	
	public String getPath()
	{
		return getParent().getPath() + "/@" + getName();
	}
}
