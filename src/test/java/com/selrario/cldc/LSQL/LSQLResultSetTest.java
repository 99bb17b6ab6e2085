/*
 * Parses LSQL replies wrapped in an HTTP response built in memory. The cases cover a dataset of
 * named objects, an error with entities, an empty error, stray text between objects, and a
 * truncated body.
 */
package com.selrario.cldc.LSQL;

import static org.junit.Assert.assertEquals;

import com.selrario.cldc.DataPath.XMLRepresentationException;
import com.selrario.cldc.deviceconfiguration.ConfigObject;
import com.selrario.cldc.deviceconfiguration.Schema;
import com.selrario.cldc.net.HTTPResponse;

import org.junit.Test;

public class LSQLResultSetTest {

    /**
     * The body follows a status line, one header and the CRLF blank line that ends the headers.
     */
    private static LSQLResultSet result(String body) throws Exception {
        return new LSQLResultSet(new Schema(), new HTTPResponse(new StringBuffer(
                "HTTP/1.0 200 OK\r\nContent-Type: text/xml\r\n\r\n" + body)));
    }

    @Test
    public void datasetObjectsAreParsed() throws Exception {
        LSQLResultSet r = result("<lsql_result><rc>0</rc><counter>1</counter><dataset>"
                + "<radius-user name=\"bob\"><username>bob</username><disabled>0</disabled></radius-user>"
                + "</dataset></lsql_result>");
        assertEquals(0, r.resultCode());
        assertEquals(1, r.counter());
        assertEquals(1, r.dataset().size());
        // Each dataset element becomes a ConfigObject whose name attribute and child fields are
        // read separately; here both give bob.
        ConfigObject user = (ConfigObject) r.dataset().elements().nextElement();
        assertEquals("bob", user.getNameAttribute());
        assertEquals("bob", user.field("username"));
    }

    @Test
    public void errorResult() throws Exception {
        // The &lt; and &gt; in the error text are decoded, giving no <table>.
        LSQLResultSet r = result("<lsql_result><rc>1</rc><counter>0</counter><error>no &lt;table&gt;</error></lsql_result>");
        assertEquals(1, r.resultCode());
        assertEquals("no <table>", r.error());
    }

    @Test
    public void emptyErrorAndTextBetweenObjects() throws Exception {
        assertEquals("", result("<lsql_result><rc>1</rc><counter>0</counter><error></error></lsql_result>").error());
        // The comma between the two radius-user elements is text inside dataset and does not
        // count, so the two objects match counter 2.
        LSQLResultSet r = result("<lsql_result><rc>0</rc><counter>2</counter><dataset><radius-user name=\"a\">"
                + "<username>a</username></radius-user>,<radius-user name=\"b\"><username>b</username></radius-user>"
                + "</dataset></lsql_result>");
        assertEquals(2, r.dataset().size());
    }

    @Test(expected = XMLRepresentationException.class)
    public void truncatedResultIsRejected() throws Exception {
        // The body is cut off inside username, so parsing fails with XMLRepresentationException.
        result("<lsql_result><rc>0</rc><counter>1</counter><dataset><radius-user name=\"bob\"><username>bob");
    }
}
