-- Phrase database of the voice control (assets/databases/hello.db, read by VoiceDBHelper).
-- Build: sqlite3 hello.db < hello.sql
-- IntentTable: id, name, command, mode, then one phrase column per language at the column index
-- VoiceFragment.locate() returns (4 en, 5 zh_hant, 6 zh_hans, 7 reserved (not returned: copy of en),
-- 8 de, 9 ja, 10 ko, 11 ru, 12 es, 13 it, 14 th, 15 pt). Phrases are lowercase, comma-separated,
-- no spaces around commas, never NULL (a NULL ends read()). Rows are matched in id order, one per
-- mode, and a matched phrase is cut from the spoken text: a phrase that is part of another (slower
-- in slowest) comes after it.
-- mode: 0 light mode (command = effect index), 1 speed ("-1" slower, "-2" faster, "0".."4" a level),
-- 2 brightness (0..10), 3 colour ("R,G,B"), 4 fan speed (percent), 5 fan type (device type),
-- 6 voice (command text, sent alone), 7 status ("0" on, "1" off), 8 rainbow.

PRAGMA user_version = 4;

CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US');
INSERT INTO android_metadata VALUES ('en_US');

CREATE TABLE IntentTable (
    id INTEGER PRIMARY KEY,
    name TEXT NOT NULL,
    command TEXT NOT NULL,
    mode INTEGER NOT NULL,
    en TEXT NOT NULL,
    zh_hant TEXT NOT NULL,
    zh_hans TEXT NOT NULL,
    reserved TEXT NOT NULL,
    de TEXT NOT NULL,
    ja TEXT NOT NULL,
    ko TEXT NOT NULL,
    ru TEXT NOT NULL,
    es TEXT NOT NULL,
    it TEXT NOT NULL,
    th TEXT NOT NULL,
    pt TEXT NOT NULL
);

INSERT INTO IntentTable (id, name, command, mode, en, zh_hant, zh_hans, reserved, de, ja, ko, ru, es, it, th, pt) VALUES
    (1, 'Hello', 'hello', 6, 'hello', '你好', '你好', 'hello', 'hallo', 'こんにちは', '안녕하세요', 'привет', 'hola', 'ciao', 'สวัสดี', 'olá'),
    (2, 'Temperature', 'temperature', 6, 'temperature,how hot', '溫度', '温度', 'temperature,how hot', 'temperatur', '温度', '온도', 'температура', 'temperatura', 'temperatura', 'อุณหภูมิ', 'temperatura'),
    (3, 'Flow', '0', 0, 'flow', '流動', '流动', 'flow', 'fließen', 'フロー', '흐름', 'поток', 'flujo', 'flusso', 'ไหล', 'fluxo'),
    (4, 'Spectrum', '1', 0, 'spectrum', '光譜', '光谱', 'spectrum', 'spektrum', 'スペクトル', '스펙트럼', 'спектр', 'espectro', 'spettro', 'สเปกตรัม', 'espectro'),
    (5, 'Full Color', '2', 0, 'full color,static', '全彩,靜態', '全彩,静态', 'full color,static', 'vollfarbe,statisch', 'フルカラー', '풀 컬러', 'статичный', 'color fijo', 'colore fisso', 'สีเต็ม', 'cor fixa'),
    (6, 'Ripple', '3', 0, 'ripple', '漣漪', '涟漪', 'ripple', 'kräuseln', 'リップル', '물결', 'рябь', 'ondulación', 'increspatura', 'ระลอก', 'ondulação'),
    (7, 'Blink', '4', 0, 'blink', '閃爍', '闪烁', 'blink', 'blinken', '点滅', '깜박임', 'мигание', 'parpadeo', 'lampeggio', 'กะพริบ', 'piscar'),
    (8, 'Pulse', '5', 0, 'pulse', '脈衝', '脉冲', 'pulse', 'puls', 'パルス', '펄스', 'пульс', 'pulso', 'impulso', 'ชีพจร', 'pulso'),
    (9, 'Wave', '6', 0, 'wave', '波浪', '波浪', 'wave', 'welle', 'ウェーブ', '웨이브', 'волна', 'ola', 'onda', 'คลื่น', 'onda'),
    (10, 'Breathing', '8', 0, 'breathing,breathe', '呼吸', '呼吸', 'breathing,breathe', 'atmen', '呼吸', '호흡', 'дыхание', 'respiración', 'respiro', 'หายใจ', 'respiração'),
    (11, 'Comet', '9', 0, 'comet', '彗星', '彗星', 'comet', 'komet', '彗星', '혜성', 'комета', 'cometa', 'cometa', 'ดาวหาง', 'cometa'),
    (12, 'Twinkle', '10', 0, 'twinkle', '閃耀', '闪耀', 'twinkle', 'funkeln', 'きらめき', '반짝임', 'мерцание', 'centelleo', 'scintillio', 'ระยิบระยับ', 'cintilar'),
    (13, 'Rainbow Chase', '14', 0, 'rainbow chase', '彩虹追逐', '彩虹追逐', 'rainbow chase', 'regenbogenjagd', 'レインボーチェイス', '레인보우 체이스', 'радужная погоня', 'persecución arcoíris', 'inseguimento arcobaleno', 'ไล่สีรุ้ง', 'perseguição arco-íris'),
    (14, 'Meteor', '15', 0, 'meteor', '流星', '流星', 'meteor', 'meteor', '流星', '유성', 'метеор', 'meteoro', 'meteora', 'ดาวตก', 'meteoro'),
    (15, 'Heartbeat', '17', 0, 'heartbeat', '心跳', '心跳', 'heartbeat', 'herzschlag', 'ハートビート', '심장 박동', 'сердцебиение', 'latido', 'battito', 'การเต้นของหัวใจ', 'batimento'),
    (16, 'Starry Night', '18', 0, 'starry night,starry sky', '星空', '星空', 'starry night,starry sky', 'sternenhimmel', '星空', '별이 빛나는 밤', 'звёздная ночь', 'noche estrellada', 'notte stellata', 'ท้องฟ้าเต็มดาว', 'noite estrelada'),
    (17, 'Fade', '19', 0, 'fade', '淡入淡出', '淡入淡出', 'fade', 'verblassen', 'フェード', '페이드', 'затухание', 'desvanecer', 'dissolvenza', 'จางหาย', 'desvanecer'),
    (18, 'Spin', '21', 0, 'spin', '旋轉', '旋转', 'spin', 'drehen', 'スピン', '회전', 'вращение', 'giro', 'rotazione', 'หมุน', 'giro'),
    (19, 'Gradient', '22', 0, 'gradient', '漸層', '渐变', 'gradient', 'farbverlauf', 'グラデーション', '그라데이션', 'градиент', 'degradado', 'sfumatura', 'ไล่ระดับสี', 'gradiente'),
    (20, 'Slowest', '0', 1, 'slowest', '最慢', '最慢', 'slowest', 'am langsamsten', '最も遅く', '가장 느리게', 'самый медленный', 'lo más lento', 'il più lento', 'ช้าที่สุด', 'o mais lento'),
    (21, 'Fastest', '4', 1, 'fastest', '最快', '最快', 'fastest', 'am schnellsten', '最も速く', '가장 빠르게', 'самый быстрый', 'lo más rápido', 'il più veloce', 'เร็วที่สุด', 'o mais rápido'),
    (22, 'Slower', '-1', 1, 'slower,slow down', '慢一點,變慢', '慢一点,变慢', 'slower,slow down', 'langsamer', '遅く', '느리게', 'медленнее', 'más lento', 'più lento', 'ช้าลง', 'mais lento'),
    (23, 'Faster', '-2', 1, 'faster,speed up', '快一點,變快', '快一点,变快', 'faster,speed up', 'schneller', '速く', '빠르게', 'быстрее', 'más rápido', 'più veloce', 'เร็วขึ้น', 'mais rápido'),
    (24, 'Normal speed', '2', 1, 'normal speed,medium speed', '正常速度', '正常速度', 'normal speed,medium speed', 'normale geschwindigkeit', '普通の速さ', '보통 속도', 'нормальная скорость', 'velocidad normal', 'velocità normale', 'ความเร็วปกติ', 'velocidade normal'),
    (25, 'Full brightness', '10', 2, 'full brightness,maximum brightness,brightest', '最亮', '最亮', 'full brightness,maximum brightness,brightest', 'volle helligkeit', '最大の明るさ', '최대 밝기', 'максимальная яркость', 'brillo máximo', 'luminosità massima', 'สว่างที่สุด', 'brilho máximo'),
    (26, 'Half brightness', '5', 2, 'half brightness', '一半亮度', '一半亮度', 'half brightness', 'halbe helligkeit', '明るさ半分', '밝기 절반', 'половина яркости', 'brillo medio', 'luminosità media', 'ความสว่างครึ่งหนึ่ง', 'brilho médio'),
    (27, 'Dim', '2', 2, 'dim,low brightness', '暗一點', '暗一点', 'dim,low brightness', 'gedimmt', '暗く', '어둡게', 'тусклый', 'brillo bajo', 'luminosità bassa', 'หรี่', 'brilho baixo'),
    (28, 'Pink', '255,0,128', 3, 'pink', '粉紅色', '粉红色', 'pink', 'rosa', 'ピンク', '분홍색', 'розовый', 'rosa', 'rosa', 'สีชมพู', 'rosa'),
    (29, 'Red', '255,0,0', 3, 'red', '紅色', '红色', 'red', 'rot', '赤', '빨간색', 'красный', 'rojo', 'rosso', 'สีแดง', 'vermelho'),
    (30, 'Green', '0,255,0', 3, 'green', '綠色', '绿色', 'green', 'grün', '緑', '초록색', 'зелёный,зеленый', 'verde', 'verde', 'สีเขียว', 'verde'),
    (31, 'Blue', '0,0,255', 3, 'blue', '藍色', '蓝色', 'blue', 'blau', '青', '파란색', 'синий', 'azul', 'blu', 'สีน้ำเงิน', 'azul'),
    (32, 'White', '255,255,255', 3, 'white', '白色', '白色', 'white', 'weiß', '白', '흰색', 'белый', 'blanco', 'bianco', 'สีขาว', 'branco'),
    (33, 'Yellow', '255,255,0', 3, 'yellow', '黃色', '黄色', 'yellow', 'gelb', '黄色', '노란색', 'жёлтый,желтый', 'amarillo', 'giallo', 'สีเหลือง', 'amarelo'),
    (34, 'Orange', '255,128,0', 3, 'orange', '橙色', '橙色', 'orange', 'orange', 'オレンジ', '주황색', 'оранжевый', 'naranja', 'arancione', 'สีส้ม', 'laranja'),
    (35, 'Purple', '128,0,255', 3, 'purple', '紫色', '紫色', 'purple', 'lila', '紫', '보라색', 'фиолетовый', 'morado', 'viola', 'สีม่วง', 'roxo'),
    (36, 'Cyan', '0,255,255', 3, 'cyan', '青色', '青色', 'cyan', 'türkis', '水色,シアン', '청록색', 'голубой', 'cian', 'ciano', 'สีฟ้า', 'ciano'),
    (37, 'Fans high', '100', 4, 'fan speed high,fans high,full fan speed', '風扇高速', '风扇高速', 'fan speed high,fans high,full fan speed', 'lüfter hoch', 'ファン高速', '팬 고속', 'вентилятор на максимум', 'ventilador alto', 'ventola alta', 'พัดลมแรง', 'ventoinha alta'),
    (38, 'Fans medium', '60', 4, 'fan speed medium,fans medium', '風扇中速', '风扇中速', 'fan speed medium,fans medium', 'lüfter mittel', 'ファン中速', '팬 중속', 'вентилятор средне', 'ventilador medio', 'ventola media', 'พัดลมปานกลาง', 'ventoinha média'),
    (39, 'Fans low', '30', 4, 'fan speed low,fans low,quiet fans', '風扇低速', '风扇低速', 'fan speed low,fans low,quiet fans', 'lüfter niedrig', 'ファン低速', '팬 저속', 'вентилятор на минимум', 'ventilador bajo', 'ventola bassa', 'พัดลมเบา', 'ventoinha baixa'),
    (40, 'All devices', '-1', 5, 'all fans,all devices', '所有風扇', '所有风扇', 'all fans,all devices', 'alle lüfter', 'すべてのファン', '모든 팬', 'все вентиляторы', 'todos los ventiladores', 'tutte le ventole', 'พัดลมทั้งหมด', 'todas as ventoinhas'),
    (41, 'Dual ring fans', '4', 5, 'dual ring', '雙環', '双环', 'dual ring', 'doppelring', 'デュアルリング', '듀얼 링', 'двойное кольцо', 'doble anillo', 'doppio anello', 'วงแหวนคู่', 'anel duplo'),
    (42, 'Memory', '18', 5, 'memory', '記憶體', '内存', 'memory', 'arbeitsspeicher', 'メモリ', '메모리', 'память', 'memoria', 'memoria', 'หน่วยความจำ', 'memória'),
    (43, 'Turn on', '0', 7, 'turn on,lights on,switch on', '開燈,打開', '开灯,打开', 'turn on,lights on,switch on', 'einschalten,licht an', 'つけて,オン', '켜기,켜', 'включи', 'enciende,encender', 'accendi', 'เปิด', 'acender,ligue as luzes'),
    (44, 'Turn off', '1', 7, 'turn off,lights off,switch off', '關燈,關閉', '关灯,关闭', 'turn off,lights off,switch off', 'ausschalten,licht aus', '消して,オフ', '끄기,꺼', 'выключи', 'apaga,apagar', 'spegni', 'ปิด', 'desligar,apagar'),
    (45, 'Rainbow', '1', 8, 'rainbow', '彩虹', '彩虹', 'rainbow', 'regenbogen', '虹,レインボー', '무지개,레인보우', 'радуга', 'arcoíris,arco iris', 'arcobaleno', 'สีรุ้ง,รุ้ง', 'arco-íris,arco íris');
