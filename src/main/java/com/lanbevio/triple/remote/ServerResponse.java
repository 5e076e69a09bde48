/*
 * Empty class with no fields or methods; it holds no response data.
 */
package com.lanbevio.triple.remote;

public class ServerResponse {
}
