/*
 * Reads a service description element into fields: the name attribute, description, input and
 * output count bounds from an optional data element, the definition element, access, where the
 * service executes, and an abort flag.
 */
package app.client;

import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;

public class ServiceDefinition {

    private String name;
    private String description;
    private int inMin;
    private int inMax;
    private int outMin;
    private int outMax;
    private XmlElement definition;
    private String access;
    private String execute;

    public String getName() {
        return this.name;
    }

    public ServiceDefinition ( XmlElement s ) throws XmlDoc.ExInvalidPathSyntax, ExSyntaxError {
        // The name attribute must be present, because its value is read without a null check.
        this.name         = s.getAttribute ( "name" ).getValue ();
        this.description  = s.selectText  ( "description" );
        XmlElement data   = s.findElement ( "data" );
        // Without a data element all four bounds are 0; with one, any bound that is missing also
        // defaults to 0.
        if ( data == null ) {
            this.inMin    = 0;
            this.inMax    = 0;
            this.outMin   = 0;
            this.outMax   = 0;
        }
        else {
            this.inMin    = data.selectIntOrDefault ( "in-min" , 0 );
            this.inMax    = data.selectIntOrDefault ( "in-max" , 0 );
            this.outMin   = data.selectIntOrDefault ( "out-min" , 0 );
            this.outMax   = data.selectIntOrDefault ( "out-max" , 0 );
        }
        this.definition   = s.findElement ( "definition" );
        this.access       = s.selectText  ( "access" );
        // A missing execute defaults to "local", and a missing can-abort defaults to false.
        this.execute      = s.selectTextOrDefault ( "execute" , "local" );
        this.canAbort     = s.selectBooleanOrDefault ( "can-abort" , false );
    }
    private boolean canAbort;
}
