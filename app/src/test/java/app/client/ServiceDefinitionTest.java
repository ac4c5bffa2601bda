/*
 * Parses a service element with no description element and checks that a ServiceDefinition built
 * from it still gives its name.
 */
package app.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import arc.xml.XmlDoc;

import org.junit.jupiter.api.Test;

class ServiceDefinitionTest {

    @Test
    void serviceWithoutDescriptionIsRead() throws Exception {
        XmlElement s = new XmlDoc().parseString("<service name=\"a.b\"><access>ACCESS</access></service>");
        assertEquals("a.b", new ServiceDefinition(s).getName());
    }
}
