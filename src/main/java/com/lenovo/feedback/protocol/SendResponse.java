package com.lenovo.feedback.protocol;

/**
 * Response From Send Request
 * 
 * 
 */
public class SendResponse extends Response {
}
