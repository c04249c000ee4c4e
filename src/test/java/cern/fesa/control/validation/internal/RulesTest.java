/*
 * Runs validation rules directly on DesignClass and DeployUnit entities built in memory and checks
 * the errors they return. RULES holds one instance of each of six rules, and
 * cleanDocumentsGiveNothing requires none of them to report on the bundled test documents. The
 * helper design wraps the given sections in an equipment-model for class C in a given state.
 * assertSingle demands exactly one error with the expected level and an indexed XPath such as
 * /equipment-model[1]/actions[1]/rt-action[1].
 */
package cern.fesa.control.validation.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.document.TestDocuments;
import cern.fesa.model.document.FesaDocumentError.ErrorLevel;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.xml.XmlUtils;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RulesTest {

    /**
     * The same instances are run on both the design and the deploy unit in the clean check.
     */
    private static final List<ValidationRule> RULES = Arrays.asList(new GloballyUniqueNamesRule(),
            new ForbiddenNamesRule(), new LabDevicePowerStateCheckRule(), new LabDeviceStatusItemCheckRule(),
            new LabNonGSIPropertyUsageWarningRule(), new LabSplitModeUsageRule());

    /** A design in the given state holding the given sections. */
    private static DesignClass design(String state, String sections) throws Exception {
        // The state becomes the text of information/state; the lab tests compare "development"
        // with "operational".
        return new DesignClass(XmlUtils.buildDocument("<equipment-model><information><class-name>C</class-name>"
                + "<state>" + state + "</state></information>" + sections + "</equipment-model>"));
    }

    private static void assertSingle(ValidationRule rule, FesaEntity entity, ErrorLevel level, String xPath) {
        List<FesaDocumentError> errors = rule.execute(entity);
        // errors.toString() as the message lists every reported error when the count is not one.
        assertEquals(errors.toString(), 1, errors.size());
        assertEquals(level, errors.get(0).getLevel());
        assertEquals(xPath, errors.get(0).getXPath());
    }

    @Test
    public void cleanDocumentsGiveNothing() throws Exception {
        FesaEntity design = new DesignClass(XmlUtils.buildDocument(TestDocuments.read("MyClass.design")));
        // The rt extension element is removed here because the unmodified deploy unit draws the
        // split-mode warning tested below.
        FesaEntity deploy = new DeployUnit(XmlUtils.buildDocument(TestDocuments.read("MyClass_DU.deploy")
                .replace("<rt extension=\"_R\"/>", "")));
        for (ValidationRule rule : RULES) {
            assertEquals(rule.getClass().getSimpleName(), 0, rule.execute(design).size());
            assertEquals(rule.getClass().getSimpleName(), 0, rule.execute(deploy).size());
        }
    }

    @Test
    public void namesMustBeGloballyUnique() throws Exception {
        // An enum and an action both named Mode: the error is reported on the action, not on the
        // enum.
        assertSingle(new GloballyUniqueNamesRule(), design("operational",
                "<custom-types><enum name='Mode'/></custom-types><actions><rt-action name='Mode'/></actions>"),
                ErrorLevel.ERROR, "/equipment-model[1]/actions[1]/rt-action[1]");
        // An enum and a custom event source both named Ready: the error is reported on the enum,
        // not on the event source.
        assertSingle(new GloballyUniqueNamesRule(), design("operational",
                "<custom-types><enum name='Ready'/></custom-types>"
                + "<events><sources><custom-event-source name='Ready'/></sources></events>"),
                ErrorLevel.ERROR, "/equipment-model[1]/custom-types[1]/enum[1]");
    }

    @Test
    public void reservedNamesAreForbidden() throws Exception {
        ForbiddenNamesRule rule = new ForbiddenNamesRule();
        // An action named GetAlarmProperty, a setting property named Alarm and an event source
        // named OnDemandEventSource each give one ERROR on the offending element.
        assertSingle(rule, design("operational", "<actions><rt-action name='GetAlarmProperty'/></actions>"),
                ErrorLevel.ERROR, "/equipment-model[1]/actions[1]/rt-action[1]");
        assertSingle(rule, design("operational", "<interface><device-interface><setting>"
                + "<setting-property name='Alarm'/></setting></device-interface></interface>"),
                ErrorLevel.ERROR, "/equipment-model[1]/interface[1]/device-interface[1]/setting[1]/setting-property[1]");
        assertSingle(rule, design("operational",
                "<events><sources><on-demand-event-source name='OnDemandEventSource'/></sources></events>"),
                ErrorLevel.ERROR, "/equipment-model[1]/events[1]/sources[1]/on-demand-event-source[1]");
        // GetStatus is an error beside the GSI status property, a warning otherwise
        String getStatus = "<actions><server-action name='GetStatus'/></actions>";
        // A GetStatus action beside a GSI-Status-Property is an error; alone, the same action is
        // only a warning.
        assertSingle(rule, design("operational", "<interface><device-interface><acquisition>"
                + "<GSI-Status-Property name='Status'/></acquisition></device-interface></interface>" + getStatus),
                ErrorLevel.ERROR, "/equipment-model[1]/actions[1]/server-action[1]");
        assertSingle(rule, design("operational", getStatus), ErrorLevel.WARNING,
                "/equipment-model[1]/actions[1]/server-action[1]");
        // An ordinary acquisition property named Status, with no GSI status property, gives a
        // warning on the property itself.
        assertSingle(rule, design("operational", "<interface><device-interface><acquisition>"
                + "<acquisition-property name='Status'/></acquisition></device-interface></interface>"),
                ErrorLevel.WARNING, "/equipment-model[1]/interface[1]/device-interface[1]/acquisition[1]/acquisition-property[1]");
    }

    @Test
    public void labRulesWarnBeforeOperational() throws Exception {
        // DEVICE_POWER_STATE has two items and DEVICE_STATUS one; each lab rule warns about its
        // own enum, found at enum[1] and enum[2].
        String types = "<custom-types><enum name='DEVICE_POWER_STATE'><item/><item/></enum>"
                + "<enum name='DEVICE_STATUS'><item/></enum></custom-types>";
        assertSingle(new LabDevicePowerStateCheckRule(), design("development", types), ErrorLevel.WARNING,
                "/equipment-model[1]/custom-types[1]/enum[1]");
        assertSingle(new LabDeviceStatusItemCheckRule(), design("development", types), ErrorLevel.WARNING,
                "/equipment-model[1]/custom-types[1]/enum[2]");
        // In the operational state the power-state rule reports nothing on the same types.
        assertEquals(0, new LabDevicePowerStateCheckRule().execute(design("operational", types)).size());

        String properties = "<interface><device-interface><setting><setting-property name='Current'/></setting>"
                + "<acquisition><GSI-Status-Property name='Status'/></acquisition></device-interface></interface>";
        // A plain setting property beside a GSI status property draws a warning on the setting
        // property only.
        assertSingle(new LabNonGSIPropertyUsageWarningRule(), design("development", properties), ErrorLevel.WARNING,
                "/equipment-model[1]/interface[1]/device-interface[1]/setting[1]/setting-property[1]");

        // split mode, indented as the plug-in writes it
        DeployUnit split = new DeployUnit(XmlUtils.buildDocument(TestDocuments.read("MyClass_DU.deploy")));
        assertSingle(new LabSplitModeUsageRule(), split, ErrorLevel.WARNING, "/deploy-unit[1]/executable[1]/rt[1]");
        // A mixed executable, with whitespace text around it, gives no split-mode warning.
        assertTrue(new LabSplitModeUsageRule().execute(new DeployUnit(XmlUtils.buildDocument(
                "<deploy-unit><executable>\n  <mixed extension='_M'/>\n</executable></deploy-unit>"))).isEmpty());
    }
}
