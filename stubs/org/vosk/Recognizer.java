// Stand-in for Vosk's Recognizer (no registry here serves Vosk): with no model it holds nothing.
package org.vosk;

public class Recognizer {
    public Recognizer(Model model, float sampleRate) {
    }

    public Recognizer(Model model, float sampleRate, String grammar) {
    }

    public void close() {
    }
}
