/*
 * Stand-in for Jersey 1's servlet WebComponent, for its response writer only: the writer puts a
 * ContainerResponse onto the servlet response (fields response and cResponse, as in Jersey).
 */
package com.sun.jersey.spi.container.servlet;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import com.sun.jersey.spi.container.ContainerResponse;

public class WebComponent {

    public static final class Writer {
        private final HttpServletResponse response;
        private ContainerResponse cResponse;

        public Writer(HttpServletResponse response) {
            this.response = response;
        }

        public OutputStream writeStatusAndHeaders(long contentLength, ContainerResponse cResponse) throws IOException {
            this.cResponse = cResponse;
            response.setStatus(cResponse.getStatus());
            if (contentLength >= 0) {
                response.setContentLength((int) contentLength);
            }
            return response.getOutputStream();
        }
    }
}
