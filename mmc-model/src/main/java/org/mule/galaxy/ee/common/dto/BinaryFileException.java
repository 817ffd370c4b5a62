/*
 * Checked exception that adds no fields, messages or constructors of its own.
 */
package org.mule.galaxy.ee.common.dto;

import java.io.Serializable;

public class BinaryFileException extends Exception implements Serializable {}
