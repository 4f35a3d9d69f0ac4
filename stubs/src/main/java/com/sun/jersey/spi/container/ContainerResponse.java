/*
 * Stand-in for Jersey 1's ContainerResponse: the response of a Jersey application, before it is written.
 */
package com.sun.jersey.spi.container;

public class ContainerResponse {
    private final int status;

    public ContainerResponse(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
