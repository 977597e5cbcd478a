/*
 * Step with no behaviour of its own beyond what Step provides.
 */
package com.alvorio.app.pos.flow.step;

public class StepOrderSplit extends Step {
}
