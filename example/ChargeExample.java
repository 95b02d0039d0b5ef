/*
 * Command-line driver for the charge plug-in. args[0] is a SMILES string and every later argument
 * is a key=value parameter. It parses the SMILES with CDK into a Molecule, then configures and
 * runs a ChargePlugin. For each result type it prints the type name, followed by one indented line
 * per result index. A failed run prints the plug-in's error message, and a PluginException from
 * any step prints its message instead.
 */
import beldetia.marvin.calculations.ChargePlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

import java.util.Properties;

/**
 * Plays the loading program's part: reads a SMILES and optional key=value plug-in parameters
 * from the command line, runs the charge plug-in and prints its results. It sets no licence
 * environment, so the licence manager decides whether the plug-in runs.
 */
public class ChargeExample {
    public static void main(String[] args) throws Exception {
        Properties parameters = new Properties();
        // Starts at 1 because args[0] is the SMILES. The split is at the first '=', so
        // "type=total" sets key "type" to "total". An argument with no '=' makes substring(0, -1)
        // throw.
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            parameters.setProperty(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        ChargePlugin plugin = new ChargePlugin();
        try {
            plugin.setParameters(parameters);
            plugin.setMolecule(new Molecule(new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(args[0])));
            if (!plugin.run()) {
                System.out.println(plugin.getErrorMessage());
                return;
            }
            for (Object type : plugin.getResultTypes()) {
                System.out.println(plugin.getTypeString(type));
                for (int i = 0; i < plugin.getResultCount(type); i++) {
                    System.out.println("  " + i + ": " + plugin.getResultAsString(type, i, plugin.getResult(type, i)));
                }
            }
        } catch (PluginException e) {
            System.out.println(e.getMessage());
        }
    }
}
