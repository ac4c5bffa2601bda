package arc.mf.dti.agent.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.client.XmlElement;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import stub.agent.Agent;

class DTIClientTest {

    @Test
    void callsTheAgentAndRaisesItsErrors() throws Throwable {
        File dir = Files.createTempDirectory("dti-client").toFile();
        File portFile = new File(dir, "port");
        Agent.main(new String[] {"--port-file", portFile.getPath()});
        DTIClient client = new DTIClient(Integer.parseInt(Files.readString(portFile.toPath())));

        assertNotNull(client.call("file.root.list").selectText("directory/path"));
        Files.writeString(new File(dir, "a.txt").toPath(), "abc");
        XmlElement result = client.invoke("file.list", "<args><path>" + dir + "</path><idx>1</idx><size>1</size></args>");
        assertEquals("2", result.selectText("task/total"));
        assertEquals("port", result.selectText("task/files/file/name"));

        DTIClient.ExServiceError e = assertThrows(DTIClient.ExServiceError.class,
                                                   () -> client.invoke("file.list", "<args><path>" + new File(dir, "none") + "</path></args>"));
        assertTrue(e.getMessage().contains("java.io.FileNotFoundException"), e.getMessage());
    }
}
