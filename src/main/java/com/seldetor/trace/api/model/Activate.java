package com.seldetor.trace.api.model;

/**
 * Answer to a key registration; only its status is read.
 */
public class Activate extends Response {
}
