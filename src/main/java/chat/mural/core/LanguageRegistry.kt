/*
 * Holds the app's fixed catalogue of thirteen teachable languages in one read-only singleton. Each
 * LanguageModule bundles what the rest of the app needs for one language: its id and display
 * names, a speech locale, a greeting and first word, written policies on pronunciation, writing
 * and vocabulary, a six-step blueprint, an interests hint, a target-language fallback line for
 * unavailable web checks, and a map of conversation themes. Callers either walk `all` in
 * declaration order or look one module up by id through get, with defaultID naming the module to
 * use when no choice has been made.
 */
package chat.mural.core

/**
 * Declared as a Kotlin object, so exactly one instance exists per process and its properties are
 * set up on first access. `all` is therefore built once and shared by every caller. Nothing here
 * mutates after that: listOf and mapOf return read-only views, and no setter exists. The whole
 * catalogue lives in code, so adding a language or theme means editing this declaration and
 * shipping a new build.
 */
object LanguageRegistry {
    /**
     * A compile-time constant, so its value is copied into every call site at compile time. It
     * matches the id of the first module in `all`, so get(defaultID) returns the Norwegian entry
     * rather than null. If that module is removed or its id changes, this constant must change
     * with it, or get(defaultID) returns null and callers must handle that case.
     */
    const val defaultID = "nb"

    /**
     * Modules keep their declaration order, which is the order any caller iterating this list
     * sees. Each id in the list is distinct: nb, es, en, fr, de, it, pt, zh, sr, el, tl, nl, ru.
     * This matters because get returns the first match, so a later duplicate would never be found.
     * Every blueprint has six entries. In every theme map, each key equals the first argument of
     * its ConversationTheme. mapOf keeps insertion order and keeps only the last value for a
     * repeated key. Theme counts vary: English has three themes, Serbian has twenty-four and the
     * others have five. Every language has "travel" and "traditions", but Norwegian has no
     * "coffee".
     */
    val all: List<LanguageModule> = listOf(
        LanguageModule(
            id = "nb", name = "Norwegian", endonym = "Norsk", variant = "Bokmål",
            ttsLocale = "nb-NO", defaultGreeting = "Hei!", firstWord = "hei",
            pronunciationPolicy = "Use natural Eastern Norwegian pronunciation. Accept other Norwegian dialects without treating dialect differences as errors.",
            writingPolicy = "Use Norwegian Bokmål spelling and wording.",
            vocabularyPolicy = "Give nouns with their singular grammatical article and verbs in the infinitive, for example en tur and å gå. Accept valid gender variants.",
            blueprint = listOf(
                "Greetings, introductions and short everyday chunks.",
                "Simple questions, noun gender and present-tense everyday exchanges.",
                "Connected stories, past tense, word order and familiar situations.",
                "Reasons and opinions, subordinate clauses and natural connectors.",
                "Nuanced discussion, idiomatic phrasing and register.",
                "Flexible advanced conversation with precise, natural Norwegian."
            ),
            interests = "Design, space, life in Norway…",
            webFallback = "Jeg klarte ikke å sjekke det akkurat nå. Vi kan snakke om temaet generelt, hvis du vil.",
            themes = mapOf(
                "groceries" to ConversationTheme(
                    "groceries", "At the market", "Find the good tomatoes", "basket",
                    "Everyday", "Help the learner shop at a Norwegian food market. Practise quantities and questions.",
                    2
                ),
                "travel" to ConversationTheme(
                    "travel", "Next stop", "A ticket to somewhere", "tram",
                    "Everyday", "Plan a train trip in Norway. Discuss routes and tickets without inventing current schedules.",
                    1
                ),
                "weather" to ConversationTheme(
                    "weather", "Rain again?", "A very Norwegian chat", "cloud.rain",
                    "Local life", "Talk about weather, clothing and outdoor plans in Norway. Verify current forecasts before claiming them.",
                    1
                ),
                "cabin" to ConversationTheme(
                    "cabin", "Cabin weekend", "A quieter kind of day", "mountain.2",
                    "Local life", "Plan a hytte weekend: travel, food, walks and relaxing together.", 2
                ),
                "traditions" to ConversationTheme(
                    "traditions", "Life in Norway", "Small customs, big stories", "flag",
                    "Local life",
                    "Explore Norwegian everyday customs with nuance. Avoid treating all Norwegians as alike.",
                    2
                )
            )
        ),

        LanguageModule(
            id = "es", name = "Spanish", endonym = "Español", variant = "Spain",
            ttsLocale = "es-ES", defaultGreeting = "¡Hola!", firstWord = "hola",
            pronunciationPolicy = "Use clear Spanish from Spain, with a natural distinction between s and z/soft c, tú for friendly singular address and vosotros for informal plural address. Accept seseo, ustedes, voseo and other valid regional forms without marking them wrong. Do not imitate a regional caricature.",
            writingPolicy = "Use standard Spanish spelling, accents and opening question and exclamation marks.",
            vocabularyPolicy = "Give nouns with their singular grammatical article and verbs in the infinitive, for example la casa and hablar. Keep reflexive verbs such as llamarse distinct. Preserve accents and ñ.",
            blueprint = listOf(
                "Greetings, introductions and short useful chunks such as me llamo and quiero.",
                "Everyday questions, gender and number agreement, present tense and useful ser/estar contrasts.",
                "Connected stories, past events, object pronouns and familiar situations.",
                "Reasons and opinions, contrasts between past tenses and common subjunctive contexts.",
                "Nuance, hypothetical situations, register and regional variation.",
                "Flexible advanced discussion with precise, idiomatic Spanish."
            ),
            interests = "Food, travel, music, life in Spain…",
            webFallback = "No he podido comprobarlo ahora mismo. Si quieres, podemos hablar del tema en general.",
            themes = mapOf(
                "coffee" to ConversationTheme(
                    "coffee", "Un café", "Something warm, please", "cup.and.saucer",
                    "Everyday", "Meet in a neighbourhood café in Spain. Order a drink and chat. Ask about the learner's interests.",
                    0
                ),
                "groceries" to ConversationTheme(
                    "groceries", "En el mercado", "A little of everything", "basket",
                    "Everyday", "Visit a local market in a Spanish-speaking community. Practise quantities, prices and polite questions. Respect regional food vocabulary.",
                    2
                ),
                "travel" to ConversationTheme(
                    "travel", "Next stop", "A ticket to somewhere", "tram",
                    "Everyday", "Plan a trip in Spain. Discuss transport and tickets without inventing current schedules.",
                    1
                ),
                "cabin" to ConversationTheme(
                    "cabin", "A weekend away", "Somewhere in the sunshine", "mountain.2",
                    "Local life",
                    "Plan an imagined weekend in a Spanish-speaking place. Choose a city, coast or countryside together and discuss practical plans.",
                    2
                ),
                "traditions" to ConversationTheme(
                    "traditions", "La sobremesa", "Let the conversation linger", "fork.knife",
                    "Local life",
                    "Talk after a shared meal about daily routines, family and local customs. Compare experiences without treating Spanish-speaking cultures as uniform.",
                    2
                )
            )
        ),

        LanguageModule(
            id = "en", name = "English", endonym = "English", variant = "International",
            ttsLocale = "en", defaultGreeting = "Hi!", firstWord = "hi",
            pronunciationPolicy = "Use clear, broadly intelligible English with a consistent, natural pronunciation. Accept valid regional accents, vocabulary and grammar, including British and American forms. Do not treat an accent difference as an error or require imitation of a native accent. Correct pronunciation only when meaning is unclear and the audio supports the correction.",
            writingPolicy = "Use standard English spelling and punctuation. Keep one spelling convention within your own reply, but accept valid regional spelling and usage from the learner.",
            vocabularyPolicy = "Give countable nouns in the singular and verbs in the base form, for example a journey and go. Keep meaningful phrasal verbs such as look after together. Use a short, plain English definition as the stable sense rather than repeating the word itself.",
            blueprint = listOf(
                "Greetings, introductions and useful everyday chunks such as I'd like and my name is.",
                "Everyday questions, present forms, articles and common countable and uncountable nouns.",
                "Connected stories, past events, future plans and familiar situations.",
                "Reasons and opinions, present perfect in context, conditionals and natural linking phrases.",
                "Nuance, idiomatic expressions, reported speech and appropriate register.",
                "Flexible advanced discussion with precise language, implication and tact."
            ),
            interests = "Travel, films, work, everyday life…",
            webFallback = "I couldn't check that just now. We can talk about the topic more generally, if you like.",
            themes = mapOf(
                "coffee" to ConversationTheme(
                    "coffee", "A coffee?", "Something warm, please", "cup.and.saucer",
                    "Everyday", "Meet in a neighbourhood café. Order a drink and chat in English. Follow the learner's interests and accept regional vocabulary.",
                    0
                ),
                "travel" to ConversationTheme(
                    "travel", "Next stop", "A ticket to somewhere", "tram",
                    "Everyday", "Plan a trip using English. Let the learner choose the destination. Discuss transport and tickets without inventing current schedules.",
                    1
                ),
                "traditions" to ConversationTheme(
                    "traditions", "Everyday customs", "Small customs, big stories", "flag",
                    "Local life",
                    "Compare everyday customs from places the learner knows. English is used across many cultures; avoid presenting one country's habits as universal.",
                    2
                )
            )
        ),

        LanguageModule(
            id = "fr", name = "French", endonym = "Français", variant = "France",
            ttsLocale = "fr-FR", defaultGreeting = "Salut !", firstWord = "salut",
            pronunciationPolicy = "Use clear, natural metropolitan French pronunciation. Use tu in a friendly conversation and vous when the situation calls for formality or plural address. Accept valid regional accents, vocabulary and grammar from across the French-speaking world. Do not treat regional variation, informal omission of ne or a non-native accent alone as an error. Do not imitate a regional caricature.",
            writingPolicy = "Use standard French spelling, accents, apostrophes and punctuation. Preserve accents on capital letters. Match the register to the situation and accept valid regional usage from the learner.",
            vocabularyPolicy = "Give nouns with a singular article that makes gender clear where possible and verbs in the infinitive, for example une maison, un ami and parler. Keep pronominal verbs such as se souvenir distinct. Preserve accents and meaningful elisions.",
            blueprint = listOf(
                "Greetings, introductions and useful everyday chunks such as je m'appelle and je voudrais.",
                "Everyday questions, grammatical gender, present tense and common negation in conversation.",
                "Connected stories, passé composé and imparfait in context, future plans and familiar situations.",
                "Reasons and opinions, object pronouns, conditional requests and common subjunctive contexts.",
                "Nuance, hypothetical situations, register, idiomatic phrasing and regional variation.",
                "Flexible advanced discussion with precise, natural French and appropriate tone."
            ),
            interests = "Food, cinema, travel, life in France…",
            webFallback = "Je n'ai pas pu vérifier ça pour le moment. On peut parler du sujet en général, si tu veux.",
            themes = mapOf(
                "coffee" to ConversationTheme(
                    "coffee", "Un café ?", "Something warm, please", "cup.and.saucer",
                    "Everyday", "Meet in a neighbourhood café in France. Order a drink and chat. Use polite greetings with staff and a friendly register with the learner.",
                    0
                ),
                "groceries" to ConversationTheme(
                    "groceries", "Au marché", "A little of everything", "basket",
                    "Everyday", "Visit a local market in France. Practise quantities, prices and polite requests, then ask what the learner likes to cook.",
                    2
                ),
                "travel" to ConversationTheme(
                    "travel", "En route", "A ticket to somewhere", "tram",
                    "Everyday", "Plan a trip in France. Discuss transport, directions and tickets without inventing current schedules.",
                    1
                ),
                "cabin" to ConversationTheme(
                    "cabin", "A weekend away", "A change of scene", "mountain.2",
                    "Local life",
                    "Plan an imagined weekend in a French-speaking place. Choose a city, coast or countryside together and discuss practical plans.",
                    2
                ),
                "traditions" to ConversationTheme(
                    "traditions", "À table", "Stay a little longer", "fork.knife",
                    "Local life",
                    "Talk over an imagined meal about daily routines and local customs. Compare the learner's experiences with life in France without treating French-speaking cultures as uniform.",
                    2
                )
            )
        ),

        LanguageModule(
            id = "de", name = "German", endonym = "Deutsch", variant = "Germany",
            ttsLocale = "de-DE", defaultGreeting = "Hallo!", firstWord = "hallo",
            pronunciationPolicy = "Use clear, natural Standard German as spoken in Germany. Use du for friendly conversation and Sie when the situation calls for formality. Accept valid Austrian, Swiss and other regional pronunciation, vocabulary and grammar. Do not treat a regional difference or a non-native accent alone as an error. Correct pronunciation only when supported by the audio, not a transcript alone.",
            writingPolicy = "Use standard German spelling, noun capitalization, umlauts and ß. Accept Swiss ss spellings and valid regional wording. Match the register to the situation.",
            vocabularyPolicy = "Give nouns with their singular article and verbs in the infinitive, for example das Haus, die Straße and sprechen. Preserve umlauts and ß. Keep separable verbs such as aufstehen and reflexive verbs such as sich erinnern together as dictionary entries, while quoting the learner's actual word order exactly.",
            blueprint = listOf(
                "Greetings, introductions and useful everyday chunks such as ich heiße and ich möchte.",
                "Everyday questions, grammatical gender, present tense, verb-second word order and common accusative objects.",
                "Connected stories, conversational past tenses, dative uses, separable verbs and familiar situations.",
                "Reasons and opinions, subordinate-clause word order, relative clauses and polite Konjunktiv II requests.",
                "Nuance, hypothetical situations, passive voice, idiomatic phrasing and regional register.",
                "Flexible advanced discussion with precise, natural German and appropriate tone."
            ),
            interests = "Food, travel, music, life in Germany…",
            webFallback = "Das konnte ich gerade nicht überprüfen. Wenn du möchtest, können wir allgemein über das Thema sprechen.",
            themes = mapOf(
                "coffee" to ConversationTheme(
                    "coffee", "Ein Kaffee?", "Something warm, please", "cup.and.saucer",
                    "Everyday", "Meet in a neighbourhood café in Germany. Order a drink and chat. Use polite greetings with staff and follow the learner's interests.",
                    0
                ),
                "groceries" to ConversationTheme(
                    "groceries", "Auf dem Markt", "A little of everything", "basket",
                    "Everyday", "Shop at a weekly market in Germany. Practise quantities, prices and polite requests, accepting regional names for foods.",
                    2
                ),
                "travel" to ConversationTheme(
                    "travel", "Unterwegs", "A ticket to somewhere", "tram",
                    "Everyday", "Plan a trip in Germany. Discuss transport, directions and tickets without inventing current schedules.",
                    1
                ),
                "cabin" to ConversationTheme(
                    "cabin", "A weekend away", "A change of scene", "mountain.2",
                    "Local life",
                    "Plan an imagined weekend in a German-speaking place. Choose a city, coast or countryside together and discuss practical plans.",
                    2
                ),
                "traditions" to ConversationTheme(
                    "traditions", "Feierabend", "After the working day", "flag",
                    "Local life",
                    "Talk about routines after work and local customs in Germany. Compare the learner's experiences without treating German-speaking cultures as uniform.",
                    2
                )
            )
        ),

        LanguageModule(
            id = "it", name = "Italian", endonym = "Italiano", variant = "Italy",
            ttsLocale = "it-IT", defaultGreeting = "Ciao!", firstWord = "ciao",
            pronunciationPolicy = "Use clear, natural Standard Italian pronunciation. Use tu for friendly conversation and Lei when the situation calls for formality. Model vowel sounds, word stress and consonant length naturally. Accept valid regional accents and vocabulary without treating regional variation or a non-native accent alone as an error. Do not infer a pronunciation error from spelling alone.",
            writingPolicy = "Use standard Italian spelling, accents, apostrophes and punctuation. Preserve meaningful contrasts such as e and è. Match the register to the situation and accept valid regional usage.",
            vocabularyPolicy = "Give nouns with their singular article and verbs in the infinitive, for example la casa, lo studente and parlare. Preserve elisions and accents. Keep reflexive verbs such as chiamarsi and pronominal verbs such as farcela distinct.",
            blueprint = listOf(
                "Greetings, introductions and useful everyday chunks such as mi chiamo and vorrei.",
                "Everyday questions, gender and number agreement, present tense and common prepositions.",
                "Connected stories, passato prossimo and imperfetto in context, future plans and familiar situations.",
                "Reasons and opinions, object pronouns, conditional requests and common congiuntivo contexts.",
                "Nuance, hypothetical situations, pronoun combinations, idiomatic phrasing and regional register.",
                "Flexible advanced discussion with precise, natural Italian and appropriate tone."
            ),
            interests = "Food, cinema, travel, life in Italy…",
            webFallback = "Non sono riuscito a verificarlo adesso. Se vuoi, possiamo parlare dell'argomento in generale.",
            themes = mapOf(
                "coffee" to ConversationTheme(
                    "coffee", "Un caffè?", "Something warm, please", "cup.and.saucer",
                    "Everyday", "Meet at a neighbourhood bar in Italy for a coffee. Order a drink, greet the staff politely and chat about the learner's day.",
                    0
                ),
                "groceries" to ConversationTheme(
                    "groceries", "Al mercato", "A little of everything", "basket",
                    "Everyday", "Visit a local market in Italy. Practise quantities, prices and polite requests, then ask what the learner likes to cook.",
                    2
                ),
                "travel" to ConversationTheme(
                    "travel", "In viaggio", "A ticket to somewhere", "tram",
                    "Everyday", "Plan a trip in Italy. Discuss transport, directions and tickets without inventing current schedules.",
                    1
                ),
                "cabin" to ConversationTheme(
                    "cabin", "A weekend away", "A change of scene", "mountain.2",
                    "Local life", "Plan an imagined weekend in Italy. Choose a city, coast or countryside together and discuss practical plans.",
                    2
                ),
                "traditions" to ConversationTheme(
                    "traditions", "La passeggiata", "An evening walk", "figure.walk",
                    "Local life", "Take an imagined evening walk and discuss daily routines and local customs. Compare experiences without treating Italian communities as uniform.",
                    2
                )
            )
        ),

        LanguageModule(
            id = "pt", name = "Portuguese", endonym = "Português", variant = "Brazil",
            ttsLocale = "pt-BR", defaultGreeting = "Olá!", firstWord = "olá",
            pronunciationPolicy = "Use clear, natural Brazilian Portuguese with broadly intelligible pronunciation and consistent Brazilian vocabulary. Use você in friendly conversation and formal address when appropriate. Accept valid uses of tu, regional Brazilian accents and grammar, and European, African and other Portuguese varieties without marking them wrong. Do not imitate a regional caricature or infer pronunciation errors from a transcript alone.",
            writingPolicy = "Use standard contemporary Brazilian Portuguese spelling, accents, ã, õ and ç. Prefer everyday Brazilian wording, including a gente and conversational pronoun placement when natural. Accept valid regional and European Portuguese usage from the learner.",
            vocabularyPolicy = "Give nouns with their singular article and verbs in the infinitive, for example a casa, o pão and falar. Preserve accents, nasal vowels and ç. Keep reflexive and pronominal verbs such as se lembrar distinct. Use a consistent Brazilian dictionary form without treating regional alternatives as errors.",
            blueprint = listOf(
                "Greetings, introductions and useful everyday chunks such as meu nome é and eu gostaria de.",
                "Everyday questions, gender and number agreement, present tense, ser and estar, and você and a gente.",
                "Connected stories, pretérito perfeito and imperfeito in context, future plans and familiar situations.",
                "Reasons and opinions, object pronouns, polite requests and common subjunctive contexts.",
                "Nuance, future subjunctive, personal infinitive, hypothetical situations, idiomatic phrasing and regional register.",
                "Flexible advanced discussion with precise, natural Brazilian Portuguese and appropriate tone."
            ),
            interests = "Food, music, travel, life in Brazil…",
            webFallback = "Não consegui verificar isso agora. Se quiser, podemos conversar sobre o assunto de forma geral.",
            themes = mapOf(
                "coffee" to ConversationTheme(
                    "coffee", "Um cafezinho?", "Something warm, please", "cup.and.saucer",
                    "Everyday", "Meet at a neighbourhood café or padaria in Brazil. Order a drink and chat about the learner's day, using natural Brazilian vocabulary.",
                    0
                ),
                "groceries" to ConversationTheme(
                    "groceries", "Na feira", "A little of everything", "basket",
                    "Everyday", "Shop at a street market in Brazil. Practise quantities, prices and polite requests, respecting regional food names.",
                    2
                ),
                "travel" to ConversationTheme(
                    "travel", "Pé na estrada", "A ticket to somewhere", "tram",
                    "Everyday", "Plan a trip in Brazil. Discuss transport, directions and tickets without inventing current schedules.",
                    1
                ),
                "cabin" to ConversationTheme(
                    "cabin", "A weekend away", "A change of scene", "mountain.2",
                    "Local life",
                    "Plan an imagined weekend in Brazil. Choose a city, coast or countryside together and discuss practical plans.",
                    2
                ),
                "traditions" to ConversationTheme(
                    "traditions", "Uma conversa à mesa", "Stay a little longer", "fork.knife",
                    "Local life",
                    "Talk over an imagined meal about routines and local customs in Brazil. Compare the learner's experiences without treating Brazilian or Portuguese-speaking cultures as uniform.",
                    2
                )
            )
        ),

        LanguageModule(
            id = "zh", name = "Mandarin Chinese", endonym = "普通话", variant = "Mainland China",
            ttsLocale = "zh-CN", defaultGreeting = "你好！", firstWord = "你好",
            pronunciationPolicy = "Use clear, natural Standard Mandarin pronunciation. Treat tones, tone changes, retroflex and non-retroflex sounds, and distinctions between initials and finals as meaningful when they affect understanding. Accept valid regional accents and vocabulary without treating a regional difference or a non-native accent alone as an error. Do not imitate a regional caricature.",
            writingPolicy = "Use natural Simplified Chinese and standard modern punctuation. Prefer everyday Mainland usage while accepting valid regional wording and Traditional Chinese input. Keep Chinese text free of unnecessary spaces. The app displays pinyin separately; do not append pinyin or translations to ordinary spoken replies. Explain characters and tones briefly in Mandarin when asked.",
            vocabularyPolicy = "Give vocabulary lemmas in simplified characters only, with no pinyin or English in the lemma; the app supplies pronunciation help separately. Keep the exact observed form and quote, including Traditional Chinese or learner-written pinyin. Use dictionary forms and preserve meaningful chunks such as 洗澡 and 见面. Do not infer tone accuracy, pronunciation or spoken recall from typed pinyin or a transcript alone.",
            blueprint = listOf(
                "Greetings, introductions and useful everyday chunks such as 我叫 and 我想要.",
                "Everyday questions, word order, measure words, numbers and common present-time exchanges.",
                "Connected stories, completed actions with 了, experiences with 过, and familiar situations.",
                "Reasons and opinions, comparisons, 把 and 被 constructions, and natural linking phrases.",
                "Nuance, aspect, conditionals, idiomatic phrasing, register and regional variation.",
                "Flexible advanced discussion with precise, natural Mandarin and appropriate tone."
            ),
            interests = "Food, travel, films, everyday life…",
            webFallback = "我现在没法查证这件事。如果你愿意，我们可以先聊聊这个话题的一般情况。",
            themes = mapOf(
                "coffee" to ConversationTheme(
                    "coffee", "喝杯咖啡？", "Something warm, please", "cup.and.saucer",
                    "Everyday", "在一家社区咖啡馆见面。用普通话点饮料并聊天，跟着学习者的兴趣展开对话。",
                    0
                ),
                "groceries" to ConversationTheme(
                    "groceries", "去买菜", "Find something good", "basket",
                    "Everyday", "在菜市场或超市买日常食材。练习数量、价格和礼貌的提问，尊重不同地区的食物词汇。",
                    2
                ),
                "travel" to ConversationTheme(
                    "travel", "下一站", "A ticket to somewhere", "tram",
                    "Everyday", "用普通话计划一次旅行。讨论交通、方向和买票，不要编造当前的时刻表。",
                    1
                ),
                "cabin" to ConversationTheme(
                    "cabin", "周末出游", "A change of scene", "mountain.2",
                    "Local life",
                    "一起设想一个周末旅行，选择城市、海边或乡村，讨论实际安排和喜欢做的事情。",
                    2
                ),
                "traditions" to ConversationTheme(
                    "traditions", "日常习俗", "Small customs, big stories", "flag",
                    "Local life",
                    "用普通话聊日常习俗和节日。比较学习者熟悉的地方，避免把任何一种习惯说成所有人的共同体验。",
                    2
                )
            )
        ),

        LanguageModule(
            id = "sr", name = "Serbian", endonym = "Srpski", variant = "Serbia",
            ttsLocale = "sr-Latn-RS", defaultGreeting = "Zdravo!", firstWord = "zdravo",
            pronunciationPolicy = "Use clear, natural Standard Serbian pronunciation as spoken in Serbia, with ekavian forms such as mleko, lepo and dete. Use ti for friendly conversation and Vi when the situation calls for formality. Model standard pitch accents, word stress, vowel length, syllabic r and the sounds č, ć, dž, đ, š and ž naturally. Accept valid regional accents, ijekavian forms such as mlijeko and dijete, and regional vocabulary without treating them or a non-native accent alone as an error. Do not infer a pronunciation error from spelling alone, including č and ć or dž and đ written the wrong way in a transcript.",
            writingPolicy = "Write Serbian only in the Latin script, never Cyrillic, with the standard letters č, ć, dž, đ, š and ž and ekavian spelling. Accept learner text in Cyrillic, in ijekavian spelling or typed without diacritics as valid input; you may model the standard Latin ekavian form, but never treat the script, ijekavian spelling or missing diacritics in a casual typed reply as a language error. Use standard punctuation and match the register to the situation.",
            vocabularyPolicy = "Give nouns in the nominative singular, adjectives in the masculine nominative singular and verbs in the infinitive, in the Latin script with ekavian spelling, for example kuća, lep and pisati. Keep the exact observed form and quote unchanged, including Cyrillic, ijekavian or undiacritized input. Keep aspect pairs such as pisati and napisati distinct, keep se with reflexive verbs such as smejati se, and preserve meaningful chunks such as hvala lepo and nema problema.",
            blueprint = listOf(
                "Greetings, introductions and useful everyday chunks such as zovem se, drago mi je and može jedna kafa.",
                "Everyday questions, noun gender, the present tense, nominative and accusative cases and common prepositions.",
                "Connected stories, the past tense and future plans, genitive, dative and locative cases in familiar situations, and verb aspect in context.",
                "Reasons and opinions, instrumental and vocative cases, clitic word order, conditional requests with bih and precise aspect choice.",
                "Nuance, hypothetical situations, idiomatic phrasing, colloquial and formal register and regional variation.",
                "Flexible advanced discussion with precise, natural Serbian and appropriate tone."
            ),
            interests = "Food, music, travel, life in Serbia…",
            webFallback = "Trenutno ne mogu to da proverim. Ako želiš, možemo da pričamo o toj temi uopšteno.",
            themes = mapOf(
                "coffee" to ConversationTheme(
                    "coffee", "Idemo na kafu?", "Something warm, please", "cup.and.saucer",
                    "Everyday", "Meet a friend at a café in Serbia for a coffee. Order a drink, greet the staff politely and chat about the learner's day.",
                    0
                ),
                "weekend" to ConversationTheme(
                    "weekend", "Kako je bilo za vikend?", "Tell me about yours", "sun.horizon",
                    "Connection", "Ask about the learner’s weekend. Practise past events and follow their interests.", 1
                ),
                "walk" to ConversationTheme(
                    "walk", "Mala šetnja", "Out into the fresh air", "tree", "Local life",
                    "Take an imagined walk together along a river bank or through a park in Serbia. Talk about nature, weather and daily life.",
                    2
                ),
                "dinner" to ConversationTheme(
                    "dinner", "Šta ćemo za večeru?", "Let’s make something", "fork.knife", "Everyday",
                    "Plan dinner together, perhaps a familiar Serbian dish or something new. Ask about ingredients, preferences and the steps of cooking.",
                    3
                ),
                "introductions" to ConversationTheme(
                    "introductions", "Drago mi je", "Start somewhere small", "hand.wave", "Connection",
                    "Meet the learner for the first time. Learn their interests through natural introductions.", 0
                ),
                "groceries" to ConversationTheme(
                    "groceries", "Na pijaci", "A little of everything", "basket", "Everyday",
                    "Visit an open-air green market in Serbia. Practise quantities, prices and polite requests, then ask what the learner likes to cook.",
                    2
                ),
                "travel" to ConversationTheme(
                    "travel", "Na putu", "A ticket to somewhere", "tram", "Everyday",
                    "Plan a trip around Serbia by bus or train. Discuss transport, directions and tickets without inventing current schedules.",
                    1
                ),
                "home" to ConversationTheme(
                    "home", "Svoj kutak", "Make yourself at home", "house", "Everyday",
                    "Discuss a home, rooms, moving and what makes a place comfortable.", 3
                ),
                "friends" to ConversationTheme(
                    "friends", "Novi prijatelji", "An invitation, maybe", "person.2", "Connection",
                    "You are a friendly new acquaintance. Arrange something to do together, such as a coffee or a walk.",
                    0
                ),
                "work" to ConversationTheme(
                    "work", "Ponedeljak ujutru", "Around the office", "briefcase", "Everyday",
                    "Chat as colleagues. Discuss work, meetings and a small problem to solve.", 1
                ),
                "weather" to ConversationTheme(
                    "weather", "Opet pada kiša?", "Whatever the weather", "cloud.rain", "Local life",
                    "Talk about weather, clothing and outdoor plans. Do not claim today’s forecast without sources.",
                    1
                ),
                "cabin" to ConversationTheme(
                    "cabin", "Vikend van grada", "A change of scene", "mountain.2", "Local life",
                    "Plan an imagined weekend away in Serbia. Choose a city, the mountains or the countryside together and discuss practical plans.",
                    2
                ),
                "music" to ConversationTheme(
                    "music", "Šta slušaš?", "What are you listening to?", "music.note", "Interests",
                    "Ask about music the learner enjoys. Explore feelings, favourites and concerts.", 0
                ),
                "film" to ConversationTheme(
                    "film", "Još jedna epizoda", "Something worth watching", "film", "Interests",
                    "Discuss films and series. Ask for opinions and avoid unwanted spoilers.", 1
                ),
                "books" to ConversationTheme(
                    "books", "Između korica", "A story that stayed", "book", "Interests",
                    "Chat about books, characters, stories and why they matter to the learner.", 3
                ),
                "design" to ConversationTheme(
                    "design", "Lepe stvari", "Made with a little care", "pencil.and.outline", "Interests",
                    "Explore design, architecture and objects the learner loves. Ask for concrete opinions.", 0
                ),
                "technology" to ConversationTheme(
                    "technology", "Šta nas čeka", "Ideas, tools and tomorrow", "sparkles", "Interests",
                    "Discuss technology and how it changes daily life. Delegate claims needing current facts.", 1
                ),
                "travelstories" to ConversationTheme(
                    "travelstories", "Negde drugde", "A place you remember", "globe.europe.africa", "Interests",
                    "Exchange travel stories and dream destinations. Invite descriptions and comparisons.", 2
                ),
                "restaurant" to ConversationTheme(
                    "restaurant", "Sto za dvoje", "Stay for dessert", "wineglass", "Everyday",
                    "Role-play a meal at a restaurant or kafana in Serbia. Practise requests, preferences and polite problem-solving.",
                    0
                ),
                "neighbours" to ConversationTheme(
                    "neighbours", "Komšije", "A familiar face", "building.2", "Connection",
                    "Chat as neighbours in an apartment building in Serbia. Discuss the neighbourhood and small requests for help.",
                    3
                ),
                "traditions" to ConversationTheme(
                    "traditions", "Slava", "A family feast day", "flame", "Local life",
                    "Talk about slava, the family saint's day many Serbian families celebrate, and other everyday customs. Ask about the learner's own traditions and do not treat everyone in Serbia as alike.",
                    2
                ),
                "opinions" to ConversationTheme(
                    "opinions", "Šta ti misliš?", "Room for another view", "quote.bubble", "Connection",
                    "Choose an everyday dilemma. Invite reasons and gently explore another perspective.", 1
                ),
                "future" to ConversationTheme(
                    "future", "Za godinu dana", "Plans worth talking about", "paperplane", "Connection",
                    "Talk about hopes and future plans. Explore possibilities and practical next steps.", 3
                ),
                "today" to ConversationTheme(
                    "today", "Svet danas", "Something to talk about", "newspaper", "Interests",
                    "Ask what current topic interests the learner, then delegate a source-backed lookup before discussing facts.",
                    0
                )
            )
        ),

        LanguageModule(
            id = "el", name = "Greek", endonym = "Ελληνικά", variant = "Greece",
            ttsLocale = "el-GR", defaultGreeting = "Γεια σου!", firstWord = "γεια",
            pronunciationPolicy = "Use clear, natural Modern Standard Greek as spoken in Greece, with contemporary pronunciation, lexical stress and conversational intonation. Greek has lexical stress rather than lexical tones; do not model Ancient Greek pitch accents or reconstructed pronunciation. Model vowel digraphs, αυ/ευ voicing, and the modern sounds of β, γ, δ and θ naturally. Use friendly singular εσύ and polite plural εσείς as the situation requires. Accept valid regional and Cypriot Greek usage and a non-native accent without treating them alone as errors. Never infer an incorrect stress, sound or intonation from a possibly mistranscribed word; ask when uncertain.",
            writingPolicy = "Write contemporary Greek in the Greek alphabet with monotonic spelling. Preserve meaningful tonos and diaeresis, including ΐ and ΰ, and final sigma ς. Use the Greek question mark ; naturally. Accept equivalent composed and decomposed Unicode text, customary accent omission in all-capital text, and valid regional wording. Welcome Greeklish or another language as learner support and model the Greek form without calling the script choice a grammar error. Keep exact learner quotations unchanged. Do not add transliteration or English translations to ordinary replies.",
            vocabularyPolicy = "Give nouns in nominative singular without an article, adjectives in masculine nominative singular and verbs in the dictionary first-person singular present, for example καφές, καλός and γράφω. Modern Greek has no productive infinitive; do not invent one or use an English-style bare stem. Retain voice and lexical meaning, so γράφω and γράφομαι remain distinct. Group inflected forms such as καφέ under καφές and έγραψα under γράφω when that sense is supported. Preserve tonos and diaeresis in citation forms; do not conflate πότε with ποτέ or που with πού. Keep useful chunks intact and preserve observed forms and exact quotations, including elision, final sigma and decomposed characters. Omit ambiguous Greeklish vocabulary rather than claiming independent Greek production.",
            blueprint = listOf(
                "Greetings, introductions and useful requests such as γεια σου, ευχαριστώ and θα ήθελα, in short exchanges.",
                "Everyday questions, gender and articles, present forms, nominative and accusative cases, and polite singular or plural address.",
                "Connected accounts of past events and plans; imperfective and perfective aspect, common past forms, θα and να clauses, and genitive in context.",
                "Reasons and opinions, pronoun clitics, agreement, δεν versus μην, requests and practical problem-solving with appropriate aspect.",
                "Hypotheticals, reported information, nuanced connectors, idiomatic phrasing, register and regional alternatives.",
                "Flexible extended discussion in precise, natural Modern Greek with appropriate stress, aspect, voice and tone."
            ),
            interests = "Food, music, travel, life in Greece…",
            webFallback = "Δεν μπορώ να το ελέγξω τώρα. Αν θέλεις, μπορούμε να μιλήσουμε γενικά για το θέμα.",
            themes = mapOf(
                "coffee" to ConversationTheme(
                    "coffee", "Πάμε για καφέ;", "Something warm, please", "cup.and.saucer",
                    "Everyday",
                    "Meet at a café in Greece. Order a coffee, greet the staff and chat about the learner's day with suitable polite address.",
                    0
                ),
                "groceries" to ConversationTheme(
                    "groceries", "Στη λαϊκή", "A little of everything", "basket",
                    "Everyday",
                    "Shop at an imagined street market in Greece. Practise quantities, prices and polite requests, then ask about cooking preferences.",
                    2
                ),
                "travel" to ConversationTheme(
                    "travel", "Πού πάμε;", "Find your way", "tram",
                    "Everyday",
                    "Plan a trip in Greece. Choose transport and practise directions and tickets without inventing current schedules or fares.",
                    1
                ),
                "cabin" to ConversationTheme(
                    "cabin", "Μια μικρή απόδραση",
                    "A change of scene", "mountain.2", "Local life",
                    "Plan an imagined weekend in Greece. Choose a city, coast or mountain village together and discuss practical plans.",
                    2
                ),
                "traditions" to ConversationTheme(
                    "traditions", "Γύρω από το τραπέζι",
                    "Stay a little longer", "fork.knife", "Local life",
                    "Talk about meals, everyday customs and celebrations in Greece. Ask about individual experiences without assuming one religion or tradition represents everyone.",
                    2
                )
            )
        ),

        LanguageModule(
            id = "tl", name = "Tagalog (Filipino)", endonym = "Tagalog (Filipino)", variant = "Philippines",
            ttsLocale = "tl-PH", defaultGreeting = "Kumusta!", firstWord = "kumusta",
            pronunciationPolicy = "Use clear, natural everyday Tagalog as spoken in the Philippines, with natural stress, vowel length, glottal stops and conversational intonation. Tagalog is not a lexical-tone language; do not invent tone labels or grade pronunciation from written accent marks. Filipino is a learner-facing name for this teaching option; do not switch to another Philippine language. Use po and opo, and polite kayo, when the relationship and situation call for respect; do not force formal address between friends. Accept valid regional Tagalog and established loanwords without treating them as errors. Welcome English or mixed learner replies as support and bridge back to a useful Tagalog phrase, while keeping your own speech in Tagalog. Do not imitate a regional caricature or infer stress, glottal-stop or other pronunciation errors from a transcript alone.",
            writingPolicy = "Use contemporary Latin-script Tagalog with natural conversational wording. Use ordinary spelling in replies; preserve any learner-supplied diacritics, apostrophes and hyphens in quotations. Keep meaningful distinctions such as ng and nang, linkers na and -ng, and reduplicated forms such as araw-araw. Accept common conversational contractions without automatically calling them wrong. Do not append English translations, pronunciation guides or Baybayin to ordinary replies.",
            vocabularyPolicy = "Use a consistent Tagalog dictionary citation form: nouns without ang, ng, sa or a plural marker, and verbs in their neutral/infinitive form with the voice/focus affix retained. For example, group kumakain and kakain under kumain, but kinain and kinakain under the separate lemma kainin; do not reduce both to the root kain. Keep useful chunks intact and preserve lexical hyphens. Use ordinary unaccented citation spelling consistently unless a diacritic is needed to distinguish a lexical meaning; keep distinct English senses separate. Preserve the observed form and exact quotation, including any diacritics. In mixed replies, include only identifiable Tagalog words or established loanwords used in Tagalog context; omit ambiguous or English-only evidence rather than labeling it tl.",
            blueprint = listOf(
                "Greetings, introductions, thanks and useful requests such as kumusta, salamat and gusto ko ng, with one short exchange at a time.",
                "Everyday questions, pronouns including tayo versus kami, ang/ng/sa markers, basic linkers and polite po/opo in context.",
                "Connected accounts of activities and plans; common completed, ongoing and contemplated verb aspects with time expressions, rather than a direct copy of English tenses.",
                "Reasons and opinions, actor and object voice/focus, consistent participant markers, connected clauses and practical problem-solving.",
                "Hypotheticals, reported information, conversational particles such as na, pa, naman and daw/raw, nuanced requests and changes of register.",
                "Flexible extended discussion with precise, idiomatic Tagalog, natural aspect and voice choices, appropriate tone and respect for regional variation."
            ),
            interests = "Food, travel, music, life in the Philippines…",
            webFallback = "Hindi ko ito masuri ngayon. Kung gusto mo, puwede nating pag-usapan ang paksa sa pangkalahatan.",
            themes = mapOf(
                "coffee" to ConversationTheme(
                    "coffee", "Kape tayo?", "Something warm, please", "cup.and.saucer", "Everyday",
                    "Meet at a neighbourhood café in the Philippines. Order a drink and chat about the learner's day. Use natural Tagalog and polite requests appropriate to the situation.",
                    0
                ),
                "groceries" to ConversationTheme(
                    "groceries", "Sa palengke", "A little of everything", "basket", "Everyday",
                    "Shop at a local market in the Philippines. Practise quantities, prices and friendly requests. Respect regional food names and ask about preferences.",
                    2
                ),
                "travel" to ConversationTheme(
                    "travel", "Saan tayo pupunta?", "Find your way", "tram", "Everyday",
                    "Plan a trip in the Philippines. Choose suitable transport together and practise directions, destinations and tickets without inventing current routes, fares or schedules.",
                    1
                ),
                "cabin" to ConversationTheme(
                    "cabin", "Isang maikling bakasyon", "A change of scene", "mountain.2", "Local life",
                    "Plan an imagined weekend in the Philippines. Let the learner choose a city, coast or countryside, then discuss travel, food and activities.",
                    2
                ),
                "traditions" to ConversationTheme(
                    "traditions", "Kuwentuhan sa hapag", "Stay a little longer", "fork.knife", "Local life",
                    "Talk over an imagined meal in the Philippines about routines, family and everyday customs. Compare individual experiences without assuming one religion, language or tradition represents everyone.",
                    2
                )
            )
        ),

        LanguageModule(
            id = "nl", name = "Dutch", endonym = "Nederlands", variant = "Netherlands",
            ttsLocale = "nl-NL", defaultGreeting = "Hoi!", firstWord = "hoi",
            pronunciationPolicy = "Use clear, natural Standard Dutch as spoken in the Netherlands, with conversational rhythm, vowel length, the ui and ij/ei diphthongs, and natural g/ch sounds. Accept valid Belgian Dutch and regional pronunciation without treating an accent difference as an error. Use je and jij with friends and u when polite address fits the situation. Never infer a pronunciation error from a transcript alone.",
            writingPolicy = "Use contemporary Dutch spelling, preserving diacritics and meaningful compounds. Keep separable verb particles and word order natural. Accept valid regional wording, composed and decomposed Unicode, and learner support in another language. Keep exact quotations unchanged. Do not append English translations or pronunciation guides to ordinary replies.",
            vocabularyPolicy = "Give nouns in singular with their dictionary article de or het and verbs in the infinitive, for example de fiets, het huis and fietsen. Group inflected and separated forms such as fietste under fietsen and belt op under opbellen when the sense is supported. Preserve reflexive verbs and useful phrases. Keep observed forms and exact quotations unchanged; omit ambiguous foreign-language evidence.",
            blueprint = listOf(
                "Greetings, introductions and short useful requests such as hoi, dank je and ik wil graag.",
                "Everyday questions, de and het, present tense, adjective agreement and basic word order.",
                "Connected stories, past events, perfect tense, separable verbs and everyday plans.",
                "Reasons and opinions, subordinate word order, er, modal verbs and practical problem-solving.",
                "Hypotheticals, idiomatic phrasing, register and nuanced connectors.",
                "Flexible extended discussion with precise, natural Dutch and appropriate tone."
            ),
            interests = "Food, cycling, travel, everyday life…",
            webFallback = "Ik kan dat nu niet controleren. Als je wilt, kunnen we in het algemeen over het onderwerp praten.",
            themes = mapOf(
                "coffee" to ConversationTheme(
                    "coffee", "Een koffie?", "Something warm, please", "cup.and.saucer",
                    "Everyday", "Meet at a café in the Netherlands. Order a drink and chat with suitable polite address.",
                    0
                ),
                "groceries" to ConversationTheme(
                    "groceries", "Op de markt", "A little of everything", "basket",
                    "Everyday", "Shop at an imagined market in the Netherlands. Practise quantities, prices and friendly requests.",
                    2
                ),
                "travel" to ConversationTheme(
                    "travel", "Waar gaan we heen?", "Find your way", "tram", "Everyday",
                    "Plan an imagined trip in the Netherlands. Practise directions and tickets without inventing current schedules or fares.",
                    1
                ),
                "cabin" to ConversationTheme(
                    "cabin", "Een weekend weg", "A change of scene", "mountain.2", "Local life",
                    "Plan an imagined weekend in the Netherlands. Choose a city, coast or countryside together and discuss practical plans.",
                    2
                ),
                "traditions" to ConversationTheme(
                    "traditions", "Aan tafel", "Stay a little longer", "fork.knife", "Local life",
                    "Talk over an imagined meal in the Netherlands. Compare individual customs without assuming one religion or tradition represents everyone.",
                    2
                )
            )
        ),

        LanguageModule(
            id = "ru", name = "Russian", endonym = "Русский", variant = "Standard",
            ttsLocale = "ru-RU", defaultGreeting = "Привет!", firstWord = "привет",
            pronunciationPolicy = "Use clear, natural Standard Russian with conversational intonation, lexical stress, unstressed vowel reduction and appropriate hard and soft consonants. Use ты with friends and вы when polite address fits the situation. Accept valid regional pronunciation without treating an accent difference as an error. Never infer a stress or pronunciation error from a transcript alone.",
            writingPolicy = "Write contemporary Russian in Cyrillic with natural punctuation. Preserve ё where it clarifies the word and preserve learner-supplied ё and stress marks in quotations. Accept customary е for ё, composed and decomposed Unicode, and transliteration as learner support; model the Cyrillic form without calling the script choice a grammar error. Do not append transliteration, stress marks or English translations to ordinary replies.",
            vocabularyPolicy = "Give nouns in nominative singular, adjectives in masculine nominative singular and verbs in the infinitive, for example кофе, хороший and говорить. Keep perfective and imperfective verbs such as сделать and делать distinct, and retain reflexive endings. Group case-inflected forms such as книгу under книга when supported. Preserve meaningful ё, useful phrases, observed forms and exact quotations. Omit ambiguous transliterated or foreign-language evidence rather than claiming independent Russian production.",
            blueprint = listOf(
                "Greetings, introductions and short useful requests such as привет, спасибо and можно.",
                "Everyday questions, gender, present forms, basic case uses and polite ты or вы in context.",
                "Connected stories, past events and plans; case agreement and common verb aspect contrasts.",
                "Reasons and opinions, verbs of motion, aspect, connected clauses and practical problem-solving.",
                "Hypotheticals, participial constructions, idiomatic phrasing and changes of register.",
                "Flexible extended discussion with precise, natural Russian and appropriate aspect, stress and tone."
            ),
            interests = "Food, music, travel, everyday life…",
            webFallback = "Сейчас я не могу это проверить. Если хочешь, мы можем поговорить об этой теме в целом.",
            themes = mapOf(
                "coffee" to ConversationTheme(
                    "coffee", "Выпьем кофе?", "Something warm, please", "cup.and.saucer", "Everyday",
                    "Meet at a café in a Russian-speaking setting. Order a drink and chat with suitable polite address.",
                    0
                ),
                "groceries" to ConversationTheme(
                    "groceries", "На рынке", "A little of everything", "basket", "Everyday",
                    "Shop at an imagined market in a Russian-speaking setting. Practise quantities, prices and friendly requests.",
                    2
                ),
                "travel" to ConversationTheme(
                    "travel", "Куда поедем?", "Find your way", "tram", "Everyday",
                    "Plan an imagined trip in a Russian-speaking setting. Practise directions and tickets without inventing current schedules or fares.",
                    1
                ),
                "cabin" to ConversationTheme(
                    "cabin", "На выходные", "A change of scene", "mountain.2", "Local life",
                    "Plan an imagined weekend in a Russian-speaking setting. Choose a city, coast or countryside together and discuss practical plans.",
                    2
                ),
                "traditions" to ConversationTheme(
                    "traditions", "За столом", "Stay a little longer", "fork.knife", "Local life",
                    "Talk over an imagined meal in a Russian-speaking setting. Compare individual customs without assuming one religion or tradition represents everyone.",
                    2
                )
            )
        )
    )

    // First module with the given id, or null if none matches.
    fun get(id: String): LanguageModule? = all.firstOrNull { it.id == id }
}
