package com.garletia.mmc;

/**
 * Declares no members beyond its serialVersionUID; all state and behaviour come from BaseFlow.
 */
public class SimpleFlow extends BaseFlow {

  private static final long serialVersionUID = 1L;

}
