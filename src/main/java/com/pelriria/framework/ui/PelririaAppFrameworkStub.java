package com.pelriria.framework.ui;

/**
 * Stub Framework Implementation
 * Abstract extension of the {@link com.pelriria.framework.ui.PelririaAppFramework} class
 *
 */
public abstract class PelririaAppFrameworkStub extends PelririaAppFramework {

}
