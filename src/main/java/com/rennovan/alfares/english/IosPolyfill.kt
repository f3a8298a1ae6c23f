package com.rennovan.alfares.english

/**
 * Script for the iOS web view that installs a natively-backed SpeechRecognition
 * constructor and a native audio player, both routed through the
 * englishRamiSpeech message handler.
 */
val IOS_POLYFILL = """
(() => {
  const bridge = window.webkit?.messageHandlers?.englishRamiSpeech;
  if (!bridge) return;
  if (window.__englishRamiNativeSpeech?.version >= 4
      && window.SpeechRecognition?.__englishRamiNative === true) return;
  window.__englishRamiNativeSpeech = Object.freeze({
    version: 4,
    fastEndpoint: true,
    contextualPhrases: true,
    overridesWebKitRecognition: true,
    localAudio: true
  });
  let nextId = 1;
  const instances = new Map();
  let nextAudioId = 1;
  let activeAudioId = null;
  const audioResolvers = new Map();

  const finishAudio = (id, payload = {}) => {
    const resolver = audioResolvers.get(Number(id));
    if (!resolver) return;
    audioResolvers.delete(Number(id));
    if (activeAudioId === Number(id)) activeAudioId = null;
    resolver({
      played: Boolean(payload.played),
      available: payload.available !== false,
      cancelled: Boolean(payload.cancelled)
    });
  };

  window.__englishRamiNativeAudio = Object.freeze({
    version: 2,
    play(source, rate = 1) {
      const id = nextAudioId++;
      if (activeAudioId !== null) {
        bridge.postMessage({ action: "stopAudio", id: activeAudioId });
      }
      activeAudioId = id;
      return new Promise((resolve) => {
        audioResolvers.set(id, resolve);
        bridge.postMessage({ action: "playAudio", id, source: String(source || ""), rate: Number(rate) || 1 });
      });
    },
    setRate(rate = 1) {
      if (activeAudioId === null) return;
      bridge.postMessage({ action: "setAudioRate", id: activeAudioId, rate: Number(rate) || 1 });
    },
    pause() {
      if (activeAudioId === null) return;
      bridge.postMessage({ action: "pauseAudio", id: activeAudioId });
    },
    resume() {
      if (activeAudioId === null) return;
      bridge.postMessage({ action: "resumeAudio", id: activeAudioId });
    },
    stop() {
      if (activeAudioId === null) return;
      bridge.postMessage({ action: "stopAudio", id: activeAudioId });
    },
    emit(id, payload = {}) {
      finishAudio(id, payload);
    }
  });

  class EnglishRamiSpeechRecognition {
    constructor() {
      this.__id = nextId++;
      this.__started = false;
      this.lang = "ar-JO";
      this.continuous = false;
      this.interimResults = false;
      this.maxAlternatives = 1;
      this.contextualStrings = [];
      this.onstart = null;
      this.onend = null;
      this.onerror = null;
      this.onnomatch = null;
      this.onresult = null;
      this.onsoundstart = null;
      this.onsoundend = null;
      this.onspeechstart = null;
      this.onspeechend = null;
      instances.set(this.__id, this);
    }

    start() {
      if (this.__started) return;
      this.__started = true;
      instances.set(this.__id, this);
      bridge.postMessage({
        action: "start",
        id: this.__id,
        lang: this.lang || "ar-JO",
        continuous: Boolean(this.continuous),
        interimResults: Boolean(this.interimResults),
        maxAlternatives: Math.max(1, Number(this.maxAlternatives) || 1),
        contextualStrings: Array.isArray(this.contextualStrings)
          ? this.contextualStrings.slice(0, 60).map((value) => String(value || "").trim()).filter(Boolean)
          : []
      });
    }

    stop() {
      bridge.postMessage({ action: "stop", id: this.__id });
    }

    abort() {
      bridge.postMessage({ action: "abort", id: this.__id });
    }
  }

  Object.defineProperty(EnglishRamiSpeechRecognition, "__englishRamiNative", {
    value: true
  });

  const createResult = (payload) => {
    const alternatives = (payload.alternatives || []).map((item) => ({
      transcript: String(item.transcript || ""),
      confidence: Number(item.confidence || 0)
    }));
    alternatives.isFinal = payload.isFinal !== false;
    alternatives.item = (index) => alternatives[index] || null;
    const results = [alternatives];
    results.item = (index) => results[index] || null;
    return { resultIndex: 0, results };
  };

  window.__englishRamiSpeechBridge = {
    emit(id, type, payload = {}) {
      const recognition = instances.get(Number(id));
      if (!recognition) return;
      if (type === "start") {
        recognition.onstart?.({});
        recognition.onsoundstart?.({});
        recognition.onspeechstart?.({});
        return;
      }
      if (type === "result") {
        recognition.onresult?.(createResult(payload));
        return;
      }
      if (type === "nomatch") {
        recognition.onnomatch?.({});
        return;
      }
      if (type === "error") {
        recognition.onerror?.({ error: String(payload.error || "network") });
        return;
      }
      if (type === "end") {
        recognition.__started = false;
        instances.delete(Number(id));
        recognition.onspeechend?.({});
        recognition.onsoundend?.({});
        recognition.onend?.({});
      }
    }
  };

  const installRecognition = (name) => {
    try {
      Object.defineProperty(window, name, {
        configurable: true,
        writable: true,
        value: EnglishRamiSpeechRecognition
      });
    } catch {
      window[name] = EnglishRamiSpeechRecognition;
    }
  };
  installRecognition("SpeechRecognition");
  installRecognition("webkitSpeechRecognition");
})();
""".trimIndent()
