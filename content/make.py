#!/usr/bin/env python3
"""Makes the bundled content in src/main/assets: the Japanese pack (reader.sqlite, kanji.sqlite,
pack.json, wordings.json), the Vietnamese pack (vi/) and a short plain tone per lesson (audio/).
Run from the repository root: python3 content/make.py"""
import hashlib, json, math, os, sqlite3, struct, wave

A = 'src/main/assets'
J = lambda o: json.dumps(o, ensure_ascii=False)
sha = lambda p: hashlib.sha256(open(p, 'rb').read()).hexdigest()

# key: headword, reading, romaji, glosses (one list per sense)
LEX = dict(
    kohi=('コーヒー', 'こーひー', 'kōhī', ['coffee']), wo=('を', 'を', 'o', ['object marker']),
    kudasai=('ください', 'ください', 'kudasai', ['please give']), mizu=('水', 'みず', 'mizu', ['water']),
    mo=('も', 'も', 'mo', ['also']), onegai=('おねがいします', 'おねがいします', 'onegaishimasu', ['please']),
    watashi=('私', 'わたし', 'watashi', ['I']), wa=('は', 'は', 'wa', ['topic marker']),
    gakusei=('学生', 'がくせい', 'gakusei', ['student']), desu=('です', 'です', 'desu', ['is']),
    kore=('これ', 'これ', 'kore', ['this']), hon=('本', 'ほん', 'hon', ['book'], ['origin']),
    eki=('駅', 'えき', 'eki', ['station']), doko=('どこ', 'どこ', 'doko', ['where']),
    ka=('か', 'か', 'ka', ['question marker']), densha=('電車', 'でんしゃ', 'densha', ['train']),
    de=('で', 'で', 'de', ['by, at']), iku=('行く', 'いく', 'iku', ['go']),
    kyou=('きょう', 'きょう', 'kyō', ['today']), tenki=('天気', 'てんき', 'tenki', ['weather']),
    ga=('が', 'が', 'ga', ['subject marker']), ii=('いい', 'いい', 'ii', ['good']),
    ne=('ね', 'ね', 'ne', ["isn't it"]), tomodachi=('友だち', 'ともだち', 'tomodachi', ['friend']),
    to=('と', 'と', 'to', ['with']), au=('会う', 'あう', 'au', ['meet']),
    kaisha=('会社', 'かいしゃ', 'kaisha', ['company', 'office']), ni=('に', 'に', 'ni', ['to']),
    jikan=('時間', 'じかん', 'jikan', ['time']), shigoto=('仕事', 'しごと', 'shigoto', ['work']),
    no=('の', 'の', 'no', ['of']), ato=('あと', 'あと', 'ato', ['after']),
    hanasu=('話す', 'はなす', 'hanasu', ['talk']), sou=('そう', 'そう', 'sō', ['so']),
    omou=('思う', 'おもう', 'omou', ['think']), sore=('それ', 'それ', 'sore', ['that']),
    iu=('言う', 'いう', 'iu', ['say']), hou=('ほう', 'ほう', 'hō', ['way, side']),
    mainichi=('まいにち', 'まいにち', 'mainichi', ['every day']),
    nihongo=('日本語', 'にほんご', 'nihongo', ['Japanese']), yomu=('読む', 'よむ', 'yomu', ['read']),
    asa=('あさ', 'あさ', 'asa', ['morning']), gohan=('ごはん', 'ごはん', 'gohan', ['meal, rice']),
    taberu=('食べる', 'たべる', 'taberu', ['eat']), yoru=('よる', 'よる', 'yoru', ['night']),
    hayaku=('はやく', 'はやく', 'hayaku', ['early']), neru=('ねる', 'ねる', 'neru', ['sleep']),
    ashita=('あした', 'あした', 'ashita', ['tomorrow']), gakkou=('学校', 'がっこう', 'gakkō', ['school']),
)
# rough frequency rank of each word in everyday Japanese (1 = most common), read as such by KnowledgeCatalog
RANK = dict(no=1, ni=2, wa=3, desu=4, wo=5, ga=6, de=7, to=8, mo=10, ka=12, iu=25, ne=30, sou=40, omou=35, iku=45,
            sore=50, watashi=60, ii=70, kore=80, hou=90, kudasai=150, ato=150, jikan=200, shigoto=250, hanasu=280,
            kyou=300, kaisha=300, doko=350, hon=400, onegai=400, au=500, gakkou=500, taberu=600, hayaku=600,
            yomu=700, ashita=700, mizu=800, yoru=800, gakusei=900, asa=900, tomodachi=1000, nihongo=1100,
            mainichi=1200, neru=1300, eki=1500, gohan=1500, tenki=1800, densha=2000, kohi=2500)
# id, stage, scene, speaker, text tokens (key, key=surface/reading/romaji, or plain text), translation,
# ending style, grammar notes (slug, lexeme key whose word is the evidence)
F, E, C, R = 'Foundation', 'EverydayIntermediate', 'AdvancedConversation', 'ReadingExtension'
LESSONS = [
    (F, 'At the café', 'A', 'kohi wo kudasai 。', 'Coffee, please.', [('wo-object', 'wo')]),
    (F, 'At the café', 'B', 'mizu mo onegai 。', 'Water too, please.', [('mo-also', 'mo')]),
    (F, 'First words', '—', 'watashi wa gakusei desu 。', 'I am a student.', [('wa-topic', 'wa'), ('desu', 'desu')]),
    (F, 'First words', '—', 'kore wa hon desu 。', 'This is a book.', [('desu', 'desu')]),
    (E, 'At the station', 'A', 'eki wa doko desu ka 。', 'Where is the station?', [('ka-question', 'ka')]),
    (E, 'At the station', 'B', 'densha de iku=行きます/いきます/ikimasu 。', 'I will go by train.', [('de-means', 'de'), ('masu', 'iku')]),
    (E, 'The weekend', 'A', 'kyou wa tenki ga ii desu ne 。', 'The weather is nice today.', [('wa-topic', 'wa')]),
    (E, 'The weekend', 'B', 'tomodachi to au=会いました/あいました/aimashita 。', 'I met a friend.', [('mashita', 'au')]),
    (C, 'At the office', 'A', 'kaisha ni iku jikan desu 。', 'It is time to go to the office.', [('desu', 'desu')]),
    (C, 'At the office', 'B', 'shigoto no ato de hanasu=話しましょう/はなしましょう/hanashimashō 。', "Let's talk after work.", [('mashou', 'hanasu')]),
    (C, 'Opinions', 'A', 'watashi mo sou omou=思います/おもいます/omoimasu 。', 'I think so too.', [('mo-also', 'mo'), ('masu', 'omou')]),
    (C, 'Opinions', 'B', 'sore wa iu=言わない/いわない/iwanai hou ga ii desu 。', 'It is better not to say that.', [('nai-hou', 'hou')]),
    (R, 'A diary', '私', 'mainichi nihongo no hon wo yomu=読みます/よみます/yomimasu 。', 'I read a Japanese book every day.', [('wo-object', 'wo')]),
    (R, 'A diary', '私', 'asa wa gohan wo taberu=食べます/たべます/tabemasu 。', 'In the morning I eat a meal.', [('masu', 'taberu')]),
    (R, 'A diary', '私', 'yoru wa hayaku neru=ねます/ねます/nemasu 。', 'At night I go to bed early.', [('wa-topic', 'wa')]),
    (R, 'A diary', '私', 'ashita mo gakkou ni iku=行きます/いきます/ikimasu 。', 'Tomorrow I go to school too.', [('mo-also', 'mo')]),
]
# slug: name, formation, explanation, chapter
GRAMMAR = {
    'wa-topic': ('は (topic)', 'N は', 'Marks what the sentence is about.', 'Basics'),
    'desu': ('です', 'N です', 'Politely says what something is.', 'Basics'),
    'ka-question': ('か (question)', 'S か', 'Turns a sentence into a question.', 'Basics'),
    'mo-also': ('も (also)', 'N も', 'Means too or also.', 'Basics'),
    'wo-object': ('を (object)', 'N を V', 'Marks the thing an action is done to.', 'Particles'),
    'de-means': ('で (means)', 'N で V', 'Marks the means or place of an action.', 'Particles'),
    'masu': ('～ます', 'V-stem + ます', 'The polite form of a verb.', 'Verbs'),
    'mashita': ('～ました', 'V-stem + ました', 'The polite past of a verb.', 'Verbs'),
    'mashou': ('～ましょう', 'V-stem + ましょう', 'Suggests doing something together.', 'Verbs'),
    'nai-hou': ('～ないほうがいい', 'V-nai ほうがいい', 'Advises not to do something.', 'Verbs'),
}
# char: keyword, on, kun, strokes, grade, parts (component, strokes)
KANJI = {
    '水': ('water', ['スイ'], ['みず'], 4, 1, []), '私': ('I', ['シ'], ['わたし'], 7, 6, []),
    '学': ('study', ['ガク'], ['まな.ぶ'], 8, 1, []), '生': ('life', ['セイ', 'ショウ'], ['い.きる', 'う.まれる'], 5, 1, []),
    '本': ('book', ['ホン'], ['もと'], 5, 1, []), '駅': ('station', ['エキ'], [], 14, 3, []),
    '電': ('electricity', ['デン'], [], 13, 2, []), '車': ('car', ['シャ'], ['くるま'], 7, 1, []),
    '行': ('go', ['コウ', 'ギョウ'], ['い.く', 'おこな.う'], 6, 2, []), '天': ('heaven', ['テン'], ['あめ'], 4, 1, []),
    '気': ('spirit', ['キ', 'ケ'], [], 6, 1, []), '友': ('friend', ['ユウ'], ['とも'], 4, 2, []),
    '会': ('meet', ['カイ', 'エ'], ['あ.う'], 6, 2, []), '社': ('company', ['シャ'], ['やしろ'], 7, 2, []),
    '時': ('time', ['ジ'], ['とき'], 10, 2, [('日', 4), ('寺', 6)]), '間': ('interval', ['カン', 'ケン'], ['あいだ', 'ま'], 12, 2, [('門', 8), ('日', 4)]),
    '仕': ('serve', ['シ', 'ジ'], ['つか.える'], 5, 3, [('亻', 2), ('士', 3)]), '事': ('thing', ['ジ', 'ズ'], ['こと'], 8, 3, []),
    '話': ('talk', ['ワ'], ['はな.す', 'はなし'], 13, 2, [('言', 7), ('舌', 6)]), '思': ('think', ['シ'], ['おも.う'], 9, 2, [('田', 5), ('心', 4)]),
    '言': ('say', ['ゲン', 'ゴン'], ['い.う', 'こと'], 7, 2, []), '日': ('day', ['ニチ', 'ジツ'], ['ひ', 'か'], 4, 1, []),
    '語': ('language', ['ゴ'], ['かた.る'], 14, 2, [('言', 7), ('吾', 7)]), '読': ('read', ['ドク', 'トク'], ['よ.む'], 14, 2, [('言', 7), ('売', 7)]),
    '食': ('eat', ['ショク'], ['た.べる', 'く.う'], 9, 2, []), '校': ('school', ['コウ'], [], 10, 1, [('木', 4), ('交', 6)]),
}
PART_NAMES = {'日': 'sun', '寺': 'temple', '門': 'gate', '亻': 'person', '士': 'samurai', '言': 'speech',
              '舌': 'tongue', '田': 'field', '心': 'heart', '吾': 'I', '売': 'sell', '木': 'tree', '交': 'mix'}
VI_LEX = dict(  # key: lemma, IPA, pos, gloss
    xinchao=('xin chào', '/sin˧ tɕaːw˨˩/', 'interjection', 'hello'), toi=('tôi', '/toj˧/', 'pronoun', 'I'),
    la=('là', '/laː˨˩/', 'verb', 'to be'), sinhvien=('sinh viên', '/sïŋ˧ viən˧/', 'noun', 'student'),
    an=('ăn', '/ʔan˧/', 'verb', 'eat'), com=('cơm', '/kəːm˧/', 'noun', 'rice'),
    da=('đã', '/ɗaː˦ˀ˥/', 'particle', 'already (past)'), di=('đi', '/ɗi˧/', 'verb', 'go'),
    cho=('chợ', '/tɕəː˨˩ˀ/', 'noun', 'market'), cam=('cảm ơn', '/kaːm˧˩ ʔəːn˧/', 'interjection', 'thank you'),
    ban=('bạn', '/ɓaːn˨˩ˀ/', 'noun', 'friend'), khong=('không', '/xəwŋ͡m˧/', 'particle', 'not; question tag'),
)
VI_GRAMMAR = {'la-copula': ('là (to be)', 'Links a noun to what it is. It is not used before adjectives.'),
              'da-past': ('đã (past)', 'Marks an action as done. It comes before the verb.'),
              'khong-question': ('không (question)', 'Ends a yes-or-no question. It follows the verb phrase.')}
VI_LESSONS = [  # title, speaker, tokens, translation, register, grammar (key, evidence word)
    ('Meeting', 'A', ['xinchao', 'ban', '!'], 'Hello, friend!', 'Plain', []),
    ('Meeting', 'B', ['toi', 'la', 'sinhvien', '.'], 'I am a student.', 'Polite', [('la-copula', 'la')]),
    ('Dinner', 'A', ['ban', 'an', 'com', 'khong', '?'], 'Do you eat rice?', 'Plain', [('khong-question', 'khong')]),
    ('Dinner', 'B', ['toi', 'da', 'an', 'com', '.'], 'I have already eaten.', 'Plain', [('da-past', 'da')]),
    ('Shopping', '—', ['toi', 'di', 'cho', '.'], 'I go to the market.', 'Polite', []),
    ('Shopping', '—', ['cam', 'ban', '.'], 'Thank you, friend.', 'Polite', []),
]


def tone(path, hz):
    """A 0.4 s plain sine tone, 8 kHz 8-bit mono."""
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with wave.open(path, 'wb') as w:
        w.setnchannels(1); w.setsampwidth(1); w.setframerate(8000)
        w.writeframes(bytes(128 + int(60 * math.sin(2 * math.pi * hz * i / 8000)) for i in range(3200)))
    return {'sha256': sha(path), 'verification': 'Generated tone; no speech'}


def database(path, schema, rows):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    if os.path.exists(path): os.remove(path)
    db = sqlite3.connect(path)
    db.executescript('PRAGMA page_size=1024;' + schema)
    for table, values in rows:
        db.executemany('INSERT INTO %s VALUES (%s)' % (table, ','.join('?' * len(values[0]))), values)
    db.commit(); db.execute('VACUUM'); db.close()
    return sha(path)


def japanese():
    lexemes, meanings, lessons, words_of = [], [], [], {}
    for key, (head, reading, romaji, *senses) in LEX.items():
        chars = [c for c in head if c in KANJI]
        lexemes.append(('l-' + key, J({'id': 'l-' + key, 'reading': reading, 'headword': head, 'entry': None,
            'kanji': chars, 'rank': RANK[key], 'spellings': [{'text': head, 'common': True}],
            'senses': [{'n': n + 1, 'glosses': g} for n, g in enumerate(senses)]})))
        meanings.append(('m-' + key, J({'id': 'm-' + key, 'lexeme': 'l-' + key, 'sense': 1, 'label': senses[0][0]})))
    for position, (stage, scene, speaker, tokens, translation, notes) in enumerate(LESSONS, 1):
        lid, text, words, spans = 'ja-%03d' % position, '', [], {}
        for token in tokens.split():
            key, _, form = token.partition('=')
            if key not in LEX: text += token; continue
            head, reading, romaji, gloss = LEX[key][0], LEX[key][1], LEX[key][2], LEX[key][3][0]
            surface, reading, romaji = form.split('/') if form else (head, reading, romaji)
            start = len(text); text += surface; spans.setdefault(key, [start, len(text)])
            words.append({'start': start, 'end': len(text), 'surface': surface, 'reading': reading, 'romaji': romaji,
                          'lemma': head, 'gloss': gloss, 'ruby': any(c in KANJI for c in surface),
                          'lexeme': 'l-' + key, 'meaning': 'm-' + key})
            words_of.setdefault(key, []).append(lid)
        lessons.append((position, J({'id': lid, 'position': position, 'group_id': scene, 'title': translation,
            'setting': scene, 'relationship': 'Friends' if speaker != '—' else 'Practice set', 'speaker': speaker,
            'stage': stage, 'text': text, 'translation': translation, 'ending_style': 'Polite', 'spoken_use': 'Everyday',
            'usage_note': '', 'words': words, 'audio_path': 'audio/%s.wav' % lid,
            'grammar': [{'slug': s, 'note': GRAMMAR[s][2], 'evidence': [spans[k]]} for s, k in notes],
            'audio_metadata': tone('%s/audio/%s.wav' % (A, lid), 300 + 20 * position)})))
    grammar = [(slug, J({'slug': slug, 'title': name, 'summary': why, 'chapter': chapter, 'name': name, 'formation': form,
        'explanation': why, 'stage': F if chapter == 'Basics' else '', 'related': [{'slug': 'particles'}],
        'body': [{'type': 'heading', 'text': 'Form'}, {'type': 'paragraph', 'inline': [{'text': form, 'bold': True}]},
                 {'type': 'list', 'items': [[{'text': why}]]}]})) for slug, (name, form, why, chapter) in GRAMMAR.items()]
    grammar.append(('particles', J({'slug': 'particles', 'title': 'Particles', 'summary': 'Small words after a noun.',
        'chapter': 'Particles', 'written': True, 'body': [{'type': 'table', 'header': [[{'text': 'Particle'}], [{'text': 'Use'}]],
        'rows': [[[{'text': GRAMMAR[s][0], 'link': {'kind': 'grammar', 'target': s}}], [{'text': GRAMMAR[s][2]}]]
                 for s in ('wa-topic', 'wo-object', 'de-means')]}]})))
    chapters = [(i, J({'id': c.lower(), 'title': c, 'pages': [s for s, g in GRAMMAR.items() if g[3] == c] + (['particles'] if c == 'Particles' else [])}))
                for i, c in enumerate(['Basics', 'Particles', 'Verbs'])]
    digest = database(A + '/reader.sqlite', '''CREATE TABLE lexemes(id TEXT, data TEXT); CREATE TABLE meanings(id TEXT, data TEXT);
        CREATE TABLE lessons(position INTEGER, data TEXT); CREATE TABLE grammar(slug TEXT, data TEXT);
        CREATE TABLE grammar_chapters(position INTEGER, data TEXT); CREATE TABLE meaning_redirects(id TEXT, target TEXT);''',
        [('lexemes', lexemes), ('meanings', meanings), ('lessons', lessons), ('grammar', grammar),
         ('grammar_chapters', chapters), ('meaning_redirects', [('m-book', 'm-hon')])])
    return digest, kanji(words_of, [json.loads(data)['text'] for _, data in lessons])


def kanji(words_of, texts):
    hira = lambda s: ''.join(chr(ord(c) - 0x60) for c in s)
    first = {}
    for position, text in enumerate(texts, 1):
        for c in text:
            if c in KANJI: first.setdefault(c, position)
    rows, words, families = [], [], {}
    for track, (c, (keyword, on, kun, count, grade, parts)) in enumerate(sorted(KANJI.items(), key=lambda k: first[k[0]]), 1):
        stroke, children = 1, []
        for part, n in parts:
            children.append({'element': part, 'position': None, 'strokes': list(range(stroke, stroke + n)), 'children': []})
            stroke += n
        rows.append((c, track, first[c], count, grade, J([keyword]), J(on), J(kun), keyword, None,
                     J(['M%d,%d L%d,%d' % (15, 10 + 89 * i // count, 94, 10 + 89 * i // count) for i in range(count)]),
                     J([{'element': c, 'position': None, 'strokes': list(range(1, count + 1)), 'children': children}]),
                     J([PART_NAMES[p] for p, _ in parts]) if parts else None))
        for r in on: families.setdefault(r, []).append(c)
        for key, (head, reading, *_) in LEX.items():
            if c not in head: continue
            found = [(hira(r), 'on') for r in on if hira(r) in reading] + [(k.split('.')[0], 'kun') for k in kun if k.split('.')[0] in reading]
            words.append((c, 'l-' + key, head, reading, *(found[0] if found else (None, None)), J(words_of.get(key, []))))
    return database(A + '/kanji.sqlite', '''CREATE TABLE kanji(char TEXT, track_position INT, first_lesson_position INT,
        stroke_count INT, grade INT, meanings_json TEXT, on_json TEXT, kun_json TEXT, keyword TEXT, cue TEXT, strokes_json TEXT,
        components_json TEXT, part_names_json TEXT); CREATE TABLE kanji_word(char TEXT, lexeme TEXT, surface TEXT,
        reading TEXT, kanji_reading TEXT, reading_kind TEXT, lessons_json TEXT); CREATE TABLE reading_family(reading TEXT,
        kanji_json TEXT); CREATE TABLE component(shape TEXT, name TEXT);''',
        [('kanji', rows), ('kanji_word', words), ('reading_family', [(r, J(k)) for r, k in families.items()]),
         ('component', list(PART_NAMES.items()))])


def vietnamese():
    lessons = []
    for position, (scene, speaker, tokens, translation, register, notes) in enumerate(VI_LESSONS, 1):
        lid, text, words, spans = 'vi-%03d' % position, '', [], {}
        for key in tokens:
            if key not in VI_LEX: text += key; continue
            if text: text += ' '
            lemma = VI_LEX[key][0]
            start = len(text); text += lemma; spans.setdefault(key, [start, len(text)])
            words.append({'start': start, 'end': len(text), 'surface': lemma, 'lemma': lemma, 'gloss': VI_LEX[key][3],
                          'lexeme': 'vl-' + key, 'meaning': 'vm-' + key})
        text = text[0].upper() + text[1:]; words[0]['surface'] = text[:words[0]['end']]
        lessons.append((position, J({'id': lid, 'position': position, 'group_id': scene, 'title': translation,
            'setting': scene, 'relationship': 'Friends', 'speaker': speaker, 'stage': F, 'text': text,
            'translation': translation, 'register': register, 'address_note': '', 'audio_path': 'audio/%s.wav' % lid,
            'audio_metadata': tone('%s/audio/%s.wav' % (A, lid), 500 + 20 * position), 'words': words,
            'grammar': [{'group': g, 'note': VI_GRAMMAR[g][1], 'evidence': [spans[k]]} for g, k in notes]})))
    return database(A + '/vi/reader.sqlite', '''CREATE TABLE lexemes(id TEXT, data TEXT); CREATE TABLE meanings(id TEXT, data TEXT);
        CREATE TABLE lessons(position INTEGER, data TEXT); CREATE TABLE grammar(key TEXT, data TEXT);
        CREATE TABLE meaning_redirects(id TEXT, target TEXT);''',
        [('lexemes', [('vl-' + k, J({'id': 'vl-' + k, 'reading': [ipa], 'lemma': lemma, 'senses': [{'n': 1, 'glosses': [gloss], 'pos': pos}]}))
                      for k, (lemma, ipa, pos, gloss) in VI_LEX.items()]),
         ('meanings', [('vm-' + k, J({'id': 'vm-' + k, 'lexeme': 'vl-' + k, 'label': v[3]})) for k, v in VI_LEX.items()]),
         ('lessons', lessons), ('grammar', [(k, J({'name': n, 'scope': s})) for k, (n, s) in VI_GRAMMAR.items()]),
         ('meaning_redirects', [('vm-hi', 'vm-xinchao')])])


digest, kanji_digest = japanese()
write = lambda path, o: open(path, 'w').write(json.dumps(o, ensure_ascii=False, indent=1) + '\n')
write(A + '/pack.json', {'format': 2, 'release': 'r1', 'database_sha256': digest, 'sentence_count': len(LESSONS),
      'linguistic_status': 'draft', 'compatible_releases': [], 'kanji': {'sha256': kanji_digest, 'path': 'kanji.sqlite'}})
write(A + '/vi/pack.json', {'language': 'vi', 'format': 1, 'release': 'vi-r1', 'database_sha256': vietnamese(),
      'sentence_count': len(VI_LESSONS), 'linguistic_status': 'draft'})
write(A + '/wordings.json', {'release': 'r1', 'sentences': {
    'ja-001': {'suitable': True, 'alternatives': [{'text': 'コーヒーをおねがいします。', 'register': 'polite', 'natural': True,
        'why': 'A softer way to ask.', 'prefer': 0, 'words': [{'start': 0, 'end': 4, 'reading': 'こーひー', 'meaning': 'm-kohi'},
        {'start': 5, 'end': 12, 'reading': 'おねがいします', 'meaning': 'm-onegai'}]}]},
    'ja-004': {'suitable': True, 'alternatives': [{'text': 'これは本だ。', 'register': 'casual', 'natural': True, 'why': 'Plain form.',
        'words': [{'start': 0, 'end': 2, 'reading': 'これ', 'meaning': 'm-kore'}, {'start': 3, 'end': 4, 'reading': 'ほん', 'meaning': 'm-hon'}]}]},
    'ja-005': {'suitable': False, 'alternatives': []}}})
