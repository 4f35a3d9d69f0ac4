// Stand-in for WebLogic's weblogic.servlet.internal.DelegateChunkWriter (the server's writer of chunked
// output, which asks the response for its raw output stream); only its class is used.
package weblogic.servlet.internal;

public class DelegateChunkWriter {
}
