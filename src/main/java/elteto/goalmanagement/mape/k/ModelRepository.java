package elteto.goalmanagement.mape.k;

import java.util.HashMap;

/**
 * The models by name, each as its XML text.
 */
public class ModelRepository extends HashMap<String, String> {
}
