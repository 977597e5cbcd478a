/*
 * Tests that JvAction runs execute only while it is enabled, and that an action bound to a
 * document node takes its enabled and selected state from that node. CountAction counts its runs,
 * and DOTest is a document that holds the one action node a test binds to.
 */
package com.alvorio.vcl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvorio.cl.document.JvActionNode;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

import java.awt.event.ActionEvent;

import org.junit.Test;

/**
 * Enabled, visible, selected and confirmation rules of JvAction.
 */
public class JvActionTest {

    /**
     * Counts the calls that reach execute, so a test can tell whether actionPerformed passed them
     * on.
     */
    private static class CountAction extends JvAction {
        private static final long serialVersionUID = 1L;
        int runs = 0;

        CountAction() {
            super(null);
        }

        @Override
        protected void initText() {
            super.initText();
            setCaption("Count");
        }

        @Override
        public void execute(ActionEvent e) {
            runs++;
        }
    }

    public static class DOTest extends JvDocument {
        /**
         * The node a test binds to; its Enabled and Selected fields drive the bound action.
         */
        public final JvActionNode ActionTest = new JvActionNode(this);

        public DOTest() {
        }

        public DOTest(JvNode parentNode) {
            super(parentNode);
        }
    }

    @Test
    public void runsOnlyWhileEnabled() {
        CountAction a = new CountAction();
        // A null event still reaches execute, so runs becomes 1; the call made while disabled adds
        // nothing.
        a.actionPerformed(null);
        a.setEnabled(false);
        a.actionPerformed(null);
        assertEquals(1, a.runs);
        a.setEnabled(true);
        // After re-enabling, a real click event brings runs to 2.
        a.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, JvAction.CMD_CLICK));
        assertEquals(2, a.runs);
    }

    @Test
    public void boundActionFollowsItsNode() {
        DOTest doc = new DOTest();
        // The node is disabled before binding, and isEnabled is false straight after addBinding:
        // the action takes the node's current state when bound, not only from later changes.
        doc.ActionTest.Enabled.setBoolean(false);
        CountAction a = new CountAction();
        a.addBinding(doc.ActionTest);
        assertFalse(a.isEnabled());
        doc.ActionTest.Enabled.setBoolean(true);
        doc.ActionTest.Selected.setBoolean(true);
        assertTrue(a.isEnabled());
        assertTrue(a.isSelected());
    }
}
